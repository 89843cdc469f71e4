// Stand-in for GSYVideoPlayer's player factory (com.shuyu.gsyvideoplayer, not served): it keeps
// the player manager class the app chooses.
package com.shuyu.gsyvideoplayer.player

object PlayerFactory {
    /**
     * Never read here, unlike GSYVideoPlayer, which creates players from it.
     */
    private var playManager: Class<*>? = null

    @JvmStatic
    fun setPlayManager(playManager: Class<*>) {
        this.playManager = playManager
    }
}
