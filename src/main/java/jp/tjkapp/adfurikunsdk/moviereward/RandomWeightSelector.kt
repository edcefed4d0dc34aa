/*
 * Picks entries at random with probability proportional to weight and removes each pick, so
 * repeated calls yield a weighted random order without repeats until the selector is empty.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Random

/**
 * 重みに比例した確率で要素を選ぶ
 */
class RandomWeightSelector(private val random: Random = Random()) {
    class Entity(val key: String, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()

    /** 重みが0以下の要素は選ばれないので加えない */
    fun add(key: String, weight: Int, userdata: Any?) {
        if (weight > 0) entities.add(Entity(key, weight, userdata))
    }

    fun getEntityCount(): Int = entities.size

    /** 一つ選んで取り除く。空ならnull */
    fun nextEntity(): Entity? {
        val total = entities.sumOf { it.weight }
        if (total <= 0) return null
        // For weights A=1 and B=3, the total is 4 and point is 0 to 3: 0 picks A, and 1 to 3
        // becomes 0 to 2 after subtracting A, which is under 3 and picks B, so A has a 1-in-4
        // chance.
        var point = random.nextInt(total)
        val iterator = entities.iterator()
        while (iterator.hasNext()) {
            val entity = iterator.next()
            if (point < entity.weight) {
                iterator.remove()
                return entity
            }
            point -= entity.weight
        }
        return null
    }

    /** 全ての要素を選ばれた順に並べる */
    fun sortedList(): List<Entity> {
        val list = ArrayList<Entity>()
        while (true) {
            // Each call removes its pick, so the loop ends once every entry is listed.
            list.add(nextEntity() ?: break)
        }
        return list
    }
}
