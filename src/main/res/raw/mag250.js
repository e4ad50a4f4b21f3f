var gSTB = {
    Play: function (url) { TvipPlayer.playUrl(url); }
};
