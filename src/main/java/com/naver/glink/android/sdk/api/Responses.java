package com.naver.glink.android.sdk.api;

import com.naver.glink.android.sdk.model.Article;

import java.util.List;

/**
 * Responses of the cafe and global APIs (Gson fills the public fields).
 */
public class Responses {

    public static class CafeResponse extends Response {
        public int cafeId;
        public String cafeName;
        public String introduction;
        public String cafeImage;
        public int memberCount;
        /** terms shown on the join form, empty when the cafe has none */
        public String terms;
        /** sent back with a join once the terms are agreed */
        public String encryptedAgreeTerms;
    }

    public static class MemberResponse extends Response {

        public static class ArticleCount {
            public int write;
            public int comment;
            public int like;
        }

        public String memberId;
        public String nickname;
        public String profileImage;
        public String memberLevelName;
        public int memberLevel;
        public int visitCount;
        /**
         * Initialised so a body without the counts leaves zeros instead of a null.
         */
        public ArticleCount articleCount = new ArticleCount();
        public List<Article> articles;
    }

    public static class JoinResponse extends Response {
        public String memberId;
        public String nickname;
    }

    public static class AvailableResponse extends Response {
        public boolean available;
        public int messageCode;
    }

    public static class MemberArticlesResponse extends Response {

        public static class Metadata {
            public int totalCount;
            public boolean isLastPage;
            public boolean lastPage;
            public int nextOffset;
        }

        public List<Article> articles;
        /**
         * Initialised for the same reason: a body without metadata leaves defaults, not null.
         */
        public Metadata metadata = new Metadata();
    }
}
