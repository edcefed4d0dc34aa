package jp.tjkapp.adfurikunsdk.moviereward

/**
 * 難読化・最適化で消してはいけない宣言の印
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.CONSTRUCTOR)
annotation class Keep
