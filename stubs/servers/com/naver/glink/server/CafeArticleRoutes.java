// Stand-in for the cafe API's article routes: an article, its comments with replies and mentions, likes and writing.
package com.naver.glink.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET articles/{articleId} (one read more), DELETE articles/{articleId} (the writer's own),
 * POST articles (subject, contents, menuName), GET articles/{articleId}/comments (the comments
 * with their reply counts), GET .../comments/{commentId}/replies, POST .../comments (contents,
 * parentCommentId), POST .../comments/{commentId} (edit one's own), DELETE .../comments/{commentId}
 * (marks one's own deleted), POST and DELETE articles/{articleId}/like. "@memberId" in a comment
 * is a mention, answered with the member's nickname.
 */
class CafeArticleRoutes implements CafeServer.RouteGroup {

    private static final Pattern MENTION = Pattern.compile("@([\\w-]+)");

    @Override
    public void register(CafeServer server) {
        server.route("GET", "articles/{articleId}", call -> {
            synchronized (call.state) {
                CafeState.Article article = article(call);
                article.readCount++;
                return articleView(call.state, article, call.member());
            }
        });
        server.route("DELETE", "articles/{articleId}", call -> {
            synchronized (call.state) {
                CafeState.Article article = article(call);
                if (!article.writerId.equals(call.requireMember().memberId)) {
                    throw new CafeServer.ApiError(403, "NOT_WRITER", "Only the writer can delete this post.");
                }
                call.state.articles.remove(article);
                call.state.comments.removeIf(comment -> comment.articleId == article.articleId);
                call.state.likes.removeIf(like -> like.articleId == article.articleId);
                return new HashMap<>();
            }
        });
        server.route("POST", "articles", call -> {
            CafeState.Member member = joined(call);
            String subject = call.param("subject");
            if (subject == null || subject.trim().isEmpty()) {
                throw new CafeServer.ApiError(400, "BAD_REQUEST", "Enter a subject.");
            }
            String menuName = call.param("menuName");
            synchronized (call.state) {
                CafeState.Article article = call.state.addArticle(member.memberId,
                        menuName == null ? "Free" : menuName, subject, call.param("contents"));
                return articleView(call.state, article, member);
            }
        });
        server.route("GET", "articles/{articleId}/comments", call -> {
            synchronized (call.state) {
                return comments(call, article(call).articleId, 0);
            }
        });
        server.route("GET", "articles/{articleId}/comments/{commentId}/replies", call -> {
            synchronized (call.state) {
                return comments(call, article(call).articleId, comment(call).commentId);
            }
        });
        server.route("POST", "articles/{articleId}/comments", call -> {
            CafeState.Member member = joined(call);
            synchronized (call.state) {
                int articleId = article(call).articleId;
                int parent = call.intParam("parentCommentId", 0);
                if (parent != 0 && !hasComment(call.state, articleId, parent)) {
                    throw new CafeServer.ApiError(404, "NOT_FOUND", "The comment was deleted.");
                }
                return call.state.addComment(articleId, parent, member.memberId, contents(call));
            }
        });
        server.route("POST", "articles/{articleId}/comments/{commentId}", call -> {
            synchronized (call.state) {
                CafeState.Comment comment = ownComment(call);
                comment.contents = contents(call);
                return comment;
            }
        });
        server.route("DELETE", "articles/{articleId}/comments/{commentId}", call -> {
            synchronized (call.state) {
                CafeState.Comment comment = ownComment(call);
                comment.deleted = true;
                return comment;
            }
        });
        server.route("POST", "articles/{articleId}/like", call -> like(call, true));
        server.route("DELETE", "articles/{articleId}/like", call -> like(call, false));
    }

    private static Object like(CafeServer.Call call, boolean like) throws CafeServer.ApiError {
        CafeState.Member member = joined(call);
        synchronized (call.state) {
            int articleId = article(call).articleId;
            boolean liked = liked(call.state, articleId, member);
            if (like && !liked) {
                call.state.like(articleId, member.memberId, System.currentTimeMillis());
            } else if (!like) {
                call.state.likes.removeIf(each -> each.articleId == articleId && each.memberId.equals(member.memberId));
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("liked", like);
            answer.put("likeCount", call.state.likeCount(articleId));
            return answer;
        }
    }

    private static CafeState.Member joined(CafeServer.Call call) throws CafeServer.ApiError {
        CafeState.Member member = call.requireMember();
        if (!CafeState.JOINED.equals(member.state)) {
            throw new CafeServer.ApiError(403, "NEED_JOIN", "Please join the cafe.");
        }
        return member;
    }

    private static String contents(CafeServer.Call call) throws CafeServer.ApiError {
        String contents = call.param("contents");
        if (contents == null || contents.trim().isEmpty()) {
            throw new CafeServer.ApiError(400, "BAD_REQUEST", "Enter a comment.");
        }
        return contents;
    }

    private static CafeState.Article article(CafeServer.Call call) throws CafeServer.ApiError {
        CafeState.Article article = null;
        try {
            article = call.state.article(Integer.parseInt(call.vars.get("articleId")));
        } catch (NumberFormatException ignored) {
            // answered as not found below
        }
        if (article == null) {
            throw new CafeServer.ApiError(404, "NOT_FOUND", "This post was deleted.");
        }
        return article;
    }

    private static CafeState.Comment comment(CafeServer.Call call) throws CafeServer.ApiError {
        int articleId = article(call).articleId;
        for (CafeState.Comment comment : call.state.comments) {
            if (comment.articleId == articleId && String.valueOf(comment.commentId).equals(call.vars.get("commentId"))) {
                return comment;
            }
        }
        throw new CafeServer.ApiError(404, "NOT_FOUND", "The comment was deleted.");
    }

    private static CafeState.Comment ownComment(CafeServer.Call call) throws CafeServer.ApiError {
        CafeState.Member member = call.requireMember();
        CafeState.Comment comment = comment(call);
        if (comment.deleted || !comment.writerId.equals(member.memberId)) {
            throw new CafeServer.ApiError(403, "NOT_WRITER", "Only the writer can change this comment.");
        }
        return comment;
    }

    private static boolean hasComment(CafeState state, int articleId, int commentId) {
        for (CafeState.Comment comment : state.comments) {
            if (comment.articleId == articleId && comment.commentId == commentId && !comment.deleted) {
                return true;
            }
        }
        return false;
    }

    private static boolean liked(CafeState state, int articleId, CafeState.Member member) {
        for (CafeState.Like like : state.likes) {
            if (like.articleId == articleId && member != null && like.memberId.equals(member.memberId)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> articleView(CafeState state, CafeState.Article article, CafeState.Member viewer) {
        CafeState.Member writer = state.member(article.writerId);
        Map<String, Object> view = new HashMap<>();
        view.put("articleId", article.articleId);
        view.put("menuName", article.menuName);
        view.put("subject", article.subject);
        view.put("contents", article.contents);
        view.put("writerId", article.writerId);
        if (writer != null) {
            view.put("writerNickname", writer.nickname);
            view.put("writerProfileImageUrl", writer.profileImage);
            view.put("writerMemberTypeName", writer.memberLevelName);
            view.put("writerMemberLevel", writer.memberLevel);
        }
        view.put("isWriter", viewer != null && viewer.memberId.equals(article.writerId));
        view.put("writeDateTime", article.writeDateTime);
        view.put("readCount", article.readCount);
        view.put("likeCount", state.likeCount(article.articleId));
        view.put("liked", liked(state, article.articleId, viewer));
        view.put("images", article.images);
        return view;
    }

    /** The comments (parent 0) or the replies of one comment, and the article's comment count. */
    private static Map<String, Object> comments(CafeServer.Call call, int articleId, int parent) {
        CafeState.Member viewer = call.member();
        List<Map<String, Object>> list = new ArrayList<>();
        int count = 0;
        for (CafeState.Comment comment : call.state.comments) {
            if (comment.articleId != articleId) {
                continue;
            }
            if (!comment.deleted) {
                count++;
            }
            if (comment.parentCommentId == parent) {
                list.add(commentView(call.state, comment, viewer));
            }
        }
        Map<String, Object> counts = new HashMap<>();
        counts.put("comment", count);
        Map<String, Object> answer = new HashMap<>();
        answer.put("count", counts);
        answer.put("comments", list);
        return answer;
    }

    private static Map<String, Object> commentView(CafeState state, CafeState.Comment comment, CafeState.Member viewer) {
        CafeState.Member writer = state.member(comment.writerId);
        Map<String, Object> view = new HashMap<>();
        view.put("commentId", comment.commentId);
        view.put("parentCommentId", comment.parentCommentId);
        view.put("userIdNo", comment.writerId);
        view.put("writeDate", comment.writeDate);
        view.put("deleted", comment.deleted);
        view.put("mine", viewer != null && viewer.memberId.equals(comment.writerId));
        if (writer != null) {
            view.put("userName", writer.nickname);
            view.put("userProfileImage", writer.profileImage);
            view.put("memberLevel", writer.memberLevel);
        }
        int replies = 0;
        for (CafeState.Comment reply : state.comments) {
            if (reply.parentCommentId == comment.commentId && !reply.deleted) {
                replies++;
            }
        }
        view.put("replyCount", replies);
        if (!comment.deleted) {
            view.put("contents", comment.contents);
            Map<String, String> mentions = new HashMap<>();
            Matcher matcher = MENTION.matcher(comment.contents);
            while (matcher.find()) {
                CafeState.Member mentioned = state.member(matcher.group(1));
                if (mentioned != null && mentioned.nickname != null) {
                    mentions.put(mentioned.memberId, mentioned.nickname);
                }
            }
            view.put("mentions", mentions);
        }
        return view;
    }
}
