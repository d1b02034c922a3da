package com.example.model;

/** Media to play now: a local path, and the source it came from. */
public class MediaItem extends MusicItem {
}
