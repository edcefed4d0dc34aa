/*
 * Enum of delivery modes, each keyed by an integer; fromInt finds the integer by scanning every
 * entry.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 配信方式: 重み順(WATERFALL), 重み付きランダム(RANDOM), 両者の混在(HYBRID)
 */
enum class DeliveryWeightMode(val value: Int) {
    WATERFALL(0),
    RANDOM(1),
    HYBRID(2);

    companion object {
        /** 不明な値はWATERFALL */
        fun fromInt(value: Int): DeliveryWeightMode = values().firstOrNull { it.value == value } ?: WATERFALL
    }
}
