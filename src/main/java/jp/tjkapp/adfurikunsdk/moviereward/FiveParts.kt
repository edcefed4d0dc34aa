package jp.tjkapp.adfurikunsdk.moviereward

import com.five_corp.ad.FiveAdNative

/**
 * Fiveのネイティブ広告の部品: 読み込んだワーカーと広告。広告はそのままアプリが出すビュー
 */
class FiveParts(val worker: AdNetworkWorkerCommon?, val fiveAdNative: FiveAdNative?)
