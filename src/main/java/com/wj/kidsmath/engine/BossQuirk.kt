/*
 * Enumerates the quirks each BossPersona carries; ROAR and QUAKE occur only in the final-boss
 * persona list.
 */
package com.wj.kidsmath.engine

/** Boss 的怪癖，与 [BossPersonaCatalog] 中的 persona 对应。 */
enum class BossQuirk {
    LAZY,       // 慢吞吞
    STEAL,      // 爱抢数
    SHUFFLE,    // 爱捣乱
    HIDE,       // 爱躲
    FIRE,       // 火爆
    FLIP,       // 爱改符号
    HASTE,      // 性急
    CHOMP,      // 贪吃
    LURK,       // 阴森
    WEB,        // 缠人
    // —— 仅终 Boss 使用 ——
    ROAR,
    QUAKE,
}
