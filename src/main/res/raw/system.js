// Put ahead of every portal page. The page reaches the box through the objects TvipStb and TvipPlayer.
