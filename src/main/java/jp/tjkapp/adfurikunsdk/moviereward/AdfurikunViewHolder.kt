package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 広告の表示領域のサイズ
 */
class AdfurikunViewHolder(val width: Int, val height: Int)
