package com.facebook.share;

/** Plain stand-in of the Facebook SDK's Sharer: only its Result type is used. */
public interface Sharer {

    final class Result {
        private final String postId;

        Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
