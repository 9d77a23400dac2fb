/*
 * Names the two kinds of media item: an image or a video.
 */
package com.dralanix.uniwebview

enum class MediaItemType {
    IMAGE,
    VIDEO
}
