package com.wj.kidsmath.ui

/** 스테이지 배경 실루엣 종류. */
enum class StageMotif { GRASS, DUNES, ICE, LAVA, TREES, REEDS, ROCKS, CLOUDS, WAVES, STARS }
