package com.wj.kidsmath.ui

/** 舞台背景剪影的种类。 */
enum class StageMotif { GRASS, DUNES, ICE, LAVA, TREES, REEDS, ROCKS, CLOUDS, WAVES, STARS }
