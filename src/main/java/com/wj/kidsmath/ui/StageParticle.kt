package com.wj.kidsmath.ui

/** 스테이지 배경에 흐르는 파티클 종류. */
enum class StageParticle { LEAF, SAND, SNOW, EMBER, FIREFLY, BUBBLE_GREEN, DUST, CLOUD, BUBBLE_BLUE, STAR }
