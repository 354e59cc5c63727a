package com.quadatix.app.data

/** The engine family a model archive belongs to. */
enum class ModelFamily {
    MOONSHINE,
}
