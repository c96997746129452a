// Stand-in for the cafe service's data: the cafe, its members and their join state, sessions, articles, comments and likes (seeded from a data file).
package com.naver.glink.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cafe server's state. Route groups read and change it through CafeServer.getState(); every
 * public method is synchronized on the state. The public fields are the data file's shape.
 */
public class CafeState {

    public static final String JOINED = "joined";
    public static final String NEED_JOIN = "needJoin";
    public static final String PENDING = "pending";
    public static final String TERMS = "terms";

    public static class Cafe {
        public int cafeId;
        public String cafeName;
        public String introduction;
        public String cafeImage;
        public String terms;
        /** joins wait for approval (state pending) */
        public boolean joinApproval;
    }

    public static class Member {
        public String account;
        public String memberId;
        public String nickname;
        /** joined, needJoin, pending or terms */
        public String state = NEED_JOIN;
        public int memberLevel = 1;
        public String memberLevelName = "Member";
        public String profileImage;
        public int visitCount;
        public String appInfo;
    }

    public static class Article {
        public int articleId;
        public String writerId;
        public String menuName;
        public String subject;
        public String contents;
        public long writeDateTime;
        public int readCount;
        public String thumbnailImage;
        public List<Image> images = new ArrayList<>();
    }

    /** An image of an article; gifUrl is set for a GIF. */
    public static class Image {
        public String imageUrl;
        public String gifUrl;
        public int width;
        public int height;
    }

    public static class Comment {
        public int commentId;
        public int articleId;
        public int parentCommentId;
        public String writerId;
        public String contents;
        public long writeDate;
        public boolean deleted;
    }

    public static class Like {
        public int articleId;
        public String memberId;
        public long likedAt;
    }

    public Cafe cafe = new Cafe();
    public List<String> prohibitedWords = new ArrayList<>();
    public List<Member> members = new ArrayList<>();
    public List<Article> articles = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();
    public List<Like> likes = new ArrayList<>();
    private transient Map<String, String> sessions;

    public static CafeState load(Path dataFile) throws IOException {
        CafeState state = new Gson().fromJson(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8), CafeState.class);
        state.sessions = new HashMap<>();
        return state;
    }

    /**
     * Signs the account in and answers its session; an account the cafe does not know becomes a
     * member that still has to join.
     */
    public synchronized String signIn(String account) {
        Member member = memberByAccount(account);
        if (member == null) {
            member = new Member();
            member.account = account;
            member.memberId = "m-" + account;
            members.add(member);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, member.memberId);
        return session;
    }

    public synchronized Member memberBySession(String session) {
        return session == null ? null : member(sessions.get(session));
    }

    public synchronized Member member(String memberId) {
        for (Member member : members) {
            if (member.memberId.equals(memberId)) {
                return member;
            }
        }
        return null;
    }

    public synchronized Member memberByAccount(String account) {
        for (Member member : members) {
            if (account.equals(member.account)) {
                return member;
            }
        }
        return null;
    }

    public synchronized Member memberByNickname(String nickname) {
        for (Member member : members) {
            if (nickname.equalsIgnoreCase(member.nickname)) {
                return member;
            }
        }
        return null;
    }

    public synchronized Article article(int articleId) {
        for (Article article : articles) {
            if (article.articleId == articleId) {
                return article;
            }
        }
        return null;
    }

    public synchronized Article addArticle(String writerId, String menuName, String subject, String contents) {
        Article article = new Article();
        for (Article other : articles) {
            article.articleId = Math.max(article.articleId, other.articleId);
        }
        article.articleId++;
        article.writerId = writerId;
        article.menuName = menuName;
        article.subject = subject;
        article.contents = contents;
        article.writeDateTime = System.currentTimeMillis();
        articles.add(article);
        return article;
    }

    public synchronized Comment addComment(int articleId, int parentCommentId, String writerId, String contents) {
        Comment comment = new Comment();
        for (Comment other : comments) {
            comment.commentId = Math.max(comment.commentId, other.commentId);
        }
        comment.commentId++;
        comment.articleId = articleId;
        comment.parentCommentId = parentCommentId;
        comment.writerId = writerId;
        comment.contents = contents;
        comment.writeDate = System.currentTimeMillis();
        comments.add(comment);
        return comment;
    }

    public synchronized int likeCount(int articleId) {
        int count = 0;
        for (Like like : likes) {
            if (like.articleId == articleId) {
                count++;
            }
        }
        return count;
    }

    public synchronized Like like(int articleId, String memberId, long likedAt) {
        Like like = new Like();
        like.articleId = articleId;
        like.memberId = memberId;
        like.likedAt = likedAt;
        likes.add(like);
        return like;
    }
}
