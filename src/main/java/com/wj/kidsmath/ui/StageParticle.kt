package com.wj.kidsmath.ui

/** 舞台背景里飘动的粒子种类。 */
enum class StageParticle { LEAF, SAND, SNOW, EMBER, FIREFLY, BUBBLE_GREEN, DUST, CLOUD, BUBBLE_BLUE, STAR }
