/*
 * Maps a boss position to its persona, the bundle of tag, move name and lines that boss speaks.
 * Two fixed read-only lists hold the data: ten personas for ordinary bosses and ten for final
 * bosses. of first clamps the position to at least 1 and then asks AreaCatalog whether it is a
 * final boss. A final boss picks from FINAL_PERSONAS by area number, cycling once the area number
 * passes ten. An ordinary boss picks from PERSONAS by its position inside the area, with no
 * wrap-around. Quirk values repeat inside FINAL_PERSONAS and across the two lists, so a quirk
 * alone does not identify a persona.
 */
package com.wj.kidsmath.engine

/**
 * Boss 性格套装 —— 每只 Boss 的"自己的口头词"。
 *
 * 普通 Boss 按区域内位置取；终 Boss 按区域序号轮转取。
 */
object BossPersonaCatalog {

    /** 普通 Boss 10 组（按区域内位置取） */
    private val PERSONAS = listOf(
        BossPersona(
            quirk = BossQuirk.LAZY,
            tag = "慢吞吞",
            moveName = "懒腰冲击",
            quirkLine = "再让我睡五分钟…",
            introLine = "别吵…我在长身体…",
            phase2Line = "唔…被你吵醒了…",
            phase3Line = "我真的生气了！",
            bossDefeatLine = "让我…再躺会儿…",
            playerDefeatLine = "呼…还是躺着舒服…",
        ),
        BossPersona(
            quirk = BossQuirk.STEAL,
            tag = "爱抢数",
            moveName = "借位爪",
            quirkLine = "借你一个数，不还！",
            introLine = "你的数，归我了！",
            phase2Line = "再借一个！",
            phase3Line = "全都要！",
            bossDefeatLine = "我的数…还我…",
            playerDefeatLine = "嘿嘿，借到啦！",
        ),
        BossPersona(
            quirk = BossQuirk.SHUFFLE,
            tag = "爱捣乱",
            moveName = "乱数风暴",
            quirkLine = "你数得清我几只脚？",
            introLine = "一、二、三…数不清啦！",
            phase2Line = "乱了乱了！",
            phase3Line = "全都乱套吧！",
            bossDefeatLine = "数…数不清了…",
            playerDefeatLine = "乱了吧？嘿嘿！",
        ),
        BossPersona(
            quirk = BossQuirk.HIDE,
            tag = "爱躲",
            moveName = "看不见我",
            quirkLine = "你打不中我～",
            introLine = "我在这里…不对，我不在～",
            phase2Line = "看不见我！",
            phase3Line = "别、别过来！",
            bossDefeatLine = "被…被看见了…",
            playerDefeatLine = "你找不到我～",
        ),
        BossPersona(
            quirk = BossQuirk.FIRE,
            tag = "火爆",
            moveName = "进位火焰",
            quirkLine = "进位！着火啦！",
            introLine = "小心，我要喷火了！",
            phase2Line = "火更大了！",
            phase3Line = "烧起来啦！",
            bossDefeatLine = "火…灭了…",
            playerDefeatLine = "呼——烤熟啦！",
        ),
        BossPersona(
            quirk = BossQuirk.FLIP,
            tag = "爱改符号",
            moveName = "加减颠倒",
            quirkLine = "加号减号，我说了算！",
            introLine = "加变减，减变加！",
            phase2Line = "再改一个！",
            phase3Line = "全都反过来！",
            bossDefeatLine = "算…算错了…",
            playerDefeatLine = "你算不过我的！",
        ),
        BossPersona(
            quirk = BossQuirk.HASTE,
            tag = "性急",
            moveName = "时间加速",
            quirkLine = "快一点！再快一点！",
            introLine = "太慢了太慢了！",
            phase2Line = "还能更快！",
            phase3Line = "来不及啦！",
            bossDefeatLine = "时间…到了…",
            playerDefeatLine = "太慢啦！",
        ),
        BossPersona(
            quirk = BossQuirk.CHOMP,
            tag = "贪吃",
            moveName = "数字撕咬",
            quirkLine = "数字真好吃！",
            introLine = "啊呜！我要开动了！",
            phase2Line = "还不够吃！",
            phase3Line = "全都吃掉！",
            bossDefeatLine = "吃不下了…",
            playerDefeatLine = "真香！",
        ),
        BossPersona(
            quirk = BossQuirk.LURK,
            tag = "阴森",
            moveName = "暗影潜行",
            quirkLine = "嘘…别出声…",
            introLine = "灯关掉，你就看不见我了…",
            phase2Line = "影子在动…",
            phase3Line = "别回头…",
            bossDefeatLine = "灯…太亮了…",
            playerDefeatLine = "嘘…你输了…",
        ),
        BossPersona(
            quirk = BossQuirk.WEB,
            tag = "缠人",
            moveName = "迷雾缠绕",
            quirkLine = "粘住你啦！",
            introLine = "别动，网已经织好了～",
            phase2Line = "越挣扎越紧哦～",
            phase3Line = "收网！",
            bossDefeatLine = "网…破了…",
            playerDefeatLine = "抓到你了～",
        ),
    )

    /** 终 Boss 10 组，按区域序号轮转 */
    private val FINAL_PERSONAS = listOf(
        BossPersona(
            quirk = BossQuirk.ROAR,
            tag = "獠牙",
            moveName = "剑齿撕咬",
            quirkLine = "吼——牙比刀还快！",
            introLine = "我守在这片草原很久了…还没有人走过我。",
            phase2Line = "你的刀…有点分量。",
            phase3Line = "那就一口定胜负！",
            bossDefeatLine = "牙…断了…你过去吧…",
            playerDefeatLine = "吼——草原还是我的！",
        ),
        BossPersona(
            quirk = BossQuirk.QUAKE,
            tag = "蛮力",
            moveName = "巨拳砸地",
            quirkLine = "整片沙子都跳起来了！",
            introLine = "我一捶地，沙漠就要抖三抖。",
            phase2Line = "再捶一下！",
            phase3Line = "连沙丘都归我管！",
            bossDefeatLine = "手…捶不动了…",
            playerDefeatLine = "看我这一拳！",
        ),
        BossPersona(
            quirk = BossQuirk.CHOMP,
            tag = "霸主",
            moveName = "暴龙咆哮",
            quirkLine = "吼——！冰都要裂开！",
            introLine = "这片冰原，从很久以前就归我。",
            phase2Line = "你惹怒我了！",
            phase3Line = "我要把你冻在冰里！",
            bossDefeatLine = "我…竟然…输了…",
            playerDefeatLine = "吼——你过不去！",
        ),
        BossPersona(
            quirk = BossQuirk.FIRE,
            tag = "暴怒",
            moveName = "熔岩咆哮",
            quirkLine = "我一喘气，火山就喷！",
            introLine = "别靠太近，我身上的岩浆还没凉。",
            phase2Line = "更烫了！",
            phase3Line = "烧成灰吧！",
            bossDefeatLine = "火…熄了…",
            playerDefeatLine = "哈！烤熟了！",
        ),
        BossPersona(
            quirk = BossQuirk.QUAKE,
            tag = "碾压",
            moveName = "长牙横扫",
            quirkLine = "树都倒了！",
            introLine = "整片森林，都是我踩出来的路。",
            phase2Line = "让开！",
            phase3Line = "我要冲过来了！",
            bossDefeatLine = "腿…软了…",
            playerDefeatLine = "踩扁你！",
        ),
        BossPersona(
            quirk = BossQuirk.LURK,
            tag = "缠身",
            moveName = "死亡缠绕",
            quirkLine = "越挣越紧哦…",
            introLine = "沼泽底下，全是我的影子…",
            phase2Line = "别动…",
            phase3Line = "该收紧了…",
            bossDefeatLine = "松…松开了…",
            playerDefeatLine = "嘘…动不了了…",
        ),
        BossPersona(
            quirk = BossQuirk.ROAR,
            tag = "铁壁",
            moveName = "岩角冲锋",
            quirkLine = "我的铠甲是石头做的！",
            introLine = "撞不碎我，就别想过这道峡谷。",
            phase2Line = "再来撞一次！",
            phase3Line = "峡谷要塌了！",
            bossDefeatLine = "甲…裂了…",
            playerDefeatLine = "撞飞你！",
        ),
        BossPersona(
            quirk = BossQuirk.HASTE,
            tag = "迅雷",
            moveName = "雷翼俯冲",
            quirkLine = "闪电都追不上我！",
            introLine = "云上面，是我的地盘。",
            phase2Line = "风更大了！",
            phase3Line = "雷霆万钧！",
            bossDefeatLine = "翅膀…沉了…",
            playerDefeatLine = "看，闪电！",
        ),
        BossPersona(
            quirk = BossQuirk.LURK,
            tag = "深海",
            moveName = "深渊吞噬",
            quirkLine = "海里没有光…",
            introLine = "往下沉吧，下面什么都没有。",
            phase2Line = "越沉越深…",
            phase3Line = "深渊要张嘴了…",
            bossDefeatLine = "浮…浮上去了…",
            playerDefeatLine = "沉下去吧…",
        ),
        BossPersona(
            quirk = BossQuirk.FIRE,
            tag = "终焉",
            moveName = "星核爆裂",
            quirkLine = "星星也要炸开！",
            introLine = "我吞掉过一整颗星星。",
            phase2Line = "星光在燃烧…",
            phase3Line = "宇宙要重来了！",
            bossDefeatLine = "星…灭了…",
            playerDefeatLine = "你只是尘埃…",
        ),
    )

    /** 按关位（小于 1 按 1 处理）取对应 persona */
    fun of(index: Int): BossPersona {
        // Positions of 0 and below resolve exactly like position 1, so of(0) and of(-5) behave
        // like of(1). This clamped value, not the raw index, is what every AreaCatalog call below
        // receives.
        val pos = index.coerceAtLeast(1)
        // The final-boss check runs first, so a position that AreaCatalog marks as final never
        // indexes PERSONAS, whatever its position inside the area would be.
        return if (AreaCatalog.isFinalBoss(pos)) {
            // The lookup below treats this area number as 1-based and expects it to be at least 1.
            // A smaller value would make the remainder negative, and the list access would then
            // throw.
            val areaIdx = AreaCatalog.areaNumber(pos) // 区域序号对终 Boss 组数取模轮转
            // Subtracting 1 maps area 1 to slot 0. With ten entries, areas 1, 11 and 21 all get
            // the first final persona (ROAR). Area 12 gives (12 - 1) % 10 = 1, which is the second
            // persona (QUAKE).
            FINAL_PERSONAS[(areaIdx - 1) % FINAL_PERSONAS.size]
        } else {
            // The position in the area is used as a 1-based slot, so 1 gives LAZY and 10 gives
            // WEB. The list has exactly ten entries and no modulo is applied, so this needs a
            // value from 1 to 10 or the lookup throws IndexOutOfBoundsException.
            PERSONAS[AreaCatalog.positionInArea(pos) - 1]
        }
    }
}
