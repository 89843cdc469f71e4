// Stand-in for GSYVideoPlayer's ExoPlayer 2 player manager (tv.danmaku.ijk.media.exo2, not
// served): only its class is named by the app, when it chooses the player.
package tv.danmaku.ijk.media.exo2

class Exo2PlayerManager
