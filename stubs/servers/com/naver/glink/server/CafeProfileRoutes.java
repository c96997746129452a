// Stand-in for the cafe API's member routes: profiles, a member's articles, nickname rules, join and nickname change.
package com.naver.glink.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET members/me, members/{memberId}, members/{memberId}/articles (memberId -1: the signed-in
 * member), members/nickname/available; POST members/me (nickname change) and join.
 */
class CafeProfileRoutes implements CafeServer.RouteGroup {

    static final int PAGE_SIZE = 10;
    static final int NICKNAME_MAX = 20;

    @Override
    public void register(CafeServer server) {
        server.route("GET", "members/me", call -> {
            CafeState.Member member = joinedMember(call);
            return member(call.state, member, typeOf(call));
        });
        server.route("GET", "members/{memberId}", call -> {
            call.requireMember();
            return member(call.state, otherMember(call.state, call.vars.get("memberId")), typeOf(call));
        });
        server.route("GET", "members/{memberId}/articles", call -> {
            String memberId = call.vars.get("memberId");
            CafeState.Member member = "-1".equals(memberId) ? joinedMember(call) : otherMember(call.state, memberId);
            if (!"-1".equals(memberId)) {
                call.requireMember();
            }
            return articles(call, member);
        });
        server.route("GET", "members/nickname/available", call -> {
            CafeState.Member member = call.requireMember();
            int code = nicknameCode(call.state, call.param("nickname"), call.global, member);
            Map<String, Object> answer = new HashMap<>();
            answer.put("available", code == 200);
            answer.put("messageCode", code);
            return answer;
        });
        server.route("POST", "members/me", call -> {
            CafeState.Member member = joinedMember(call);
            String nickname = call.param("nickname");
            synchronized (call.state) {
                checkNickname(call, nickname, member);
                member.nickname = nickname;
            }
            return new HashMap<>();
        });
        server.route("POST", "join", call -> {
            CafeState.Member member = call.requireMember();
            String nickname = call.param("nickname");
            synchronized (call.state) {
                if (CafeState.JOINED.equals(member.state)) {
                    throw new CafeServer.ApiError(400, "ALREADY_JOINED", "You are already a member.");
                }
                if (CafeState.PENDING.equals(member.state)) {
                    throw stateError(member);
                }
                checkNickname(call, nickname, member);
                if (call.state.cafe.terms != null && !"true".equals(call.param("agreeTerms"))) {
                    throw new CafeServer.ApiError(400, "TERMS_NOT_AGREED", "Please agree to the terms.");
                }
                member.nickname = nickname;
                member.appInfo = call.param("appInfo");
                member.state = call.state.cafe.joinApproval ? CafeState.PENDING : CafeState.JOINED;
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("memberId", member.memberId);
            answer.put("nickname", member.nickname);
            return answer;
        });
    }

    private static String typeOf(CafeServer.Call call) {
        return call.param("type") == null ? "W" : call.param("type");
    }

    /** The signed-in member, who must have joined. */
    private static CafeState.Member joinedMember(CafeServer.Call call) throws CafeServer.ApiError {
        CafeState.Member member = call.requireMember();
        if (!CafeState.JOINED.equals(member.state)) {
            throw stateError(member);
        }
        return member;
    }

    private static CafeServer.ApiError stateError(CafeState.Member member) {
        switch (member.state) {
            case CafeState.PENDING:
                return new CafeServer.ApiError(403, "PENDING_JOIN", "Your application is waiting for approval.");
            case CafeState.TERMS:
                return new CafeServer.ApiError(403, "AGREE_TERMS", "Please agree to the new terms.");
            default:
                return new CafeServer.ApiError(403, "NEED_JOIN", "Please join the cafe.");
        }
    }

    private static CafeState.Member otherMember(CafeState state, String memberId) throws CafeServer.ApiError {
        CafeState.Member member = state.member(memberId);
        if (member == null || !CafeState.JOINED.equals(member.state)) {
            throw new CafeServer.ApiError(404, "MEMBER_NOT_FOUND", "No such member.");
        }
        return member;
    }

    /** 400 not valid (length, characters), 402 a prohibited word, 401 another member's, else 200. */
    static int nicknameCode(CafeState state, String nickname, boolean global, CafeState.Member self) {
        if (nickname == null || !nickname.matches("[\\p{L}\\p{N}_ ]+") || nickname.trim().length() != nickname.length()
                || (global ? nickname.length() : nickname.getBytes(StandardCharsets.UTF_8).length) > NICKNAME_MAX) {
            return 400;
        }
        for (String word : state.prohibitedWords) {
            if (nickname.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                return 402;
            }
        }
        CafeState.Member owner = state.memberByNickname(nickname);
        return owner != null && owner != self ? 401 : 200;
    }

    private static void checkNickname(CafeServer.Call call, String nickname, CafeState.Member member) throws CafeServer.ApiError {
        int code = nicknameCode(call.state, nickname, call.global, member);
        if (code != 200) {
            throw new CafeServer.ApiError(400, "NICKNAME_NOT_AVAILABLE", "The nickname is not available (" + code + ").");
        }
    }

    private static Map<String, Object> member(CafeState state, CafeState.Member member, String type) {
        synchronized (state) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("memberId", member.memberId);
            answer.put("nickname", member.nickname);
            answer.put("profileImage", member.profileImage);
            answer.put("memberLevel", member.memberLevel);
            answer.put("memberLevelName", member.memberLevelName);
            answer.put("visitCount", member.visitCount);
            Map<String, Integer> count = new HashMap<>();
            count.put("write", written(state, member).size());
            count.put("comment", commented(state, member).size());
            count.put("like", liked(state, member).size());
            answer.put("articleCount", count);
            List<Map<String, Object>> rows = new ArrayList<>();
            List<CafeState.Article> list = "C".equals(type) ? commented(state, member) : "L".equals(type) ? likedArticles(state, member) : written(state, member);
            for (CafeState.Article article : list.subList(0, Math.min(PAGE_SIZE, list.size()))) {
                rows.add(article(state, article, null));
            }
            answer.put("articles", rows);
            return answer;
        }
    }

    /**
     * A page of W (after lastArticleId), C (page, from 1) or L (domestic: before lastLikedItDateTime;
     * global: from offset, with nextOffset -1 at the end).
     */
    private static Map<String, Object> articles(CafeServer.Call call, CafeState.Member member) {
        CafeState state = call.state;
        synchronized (state) {
            String type = typeOf(call);
            List<Map<String, Object>> rows = new ArrayList<>();
            Map<String, Object> metadata = new HashMap<>();
            if ("C".equals(type)) {
                List<CafeState.Article> all = commented(state, member);
                int from = (Math.max(call.intParam("page", 1), 1) - 1) * PAGE_SIZE;
                for (int i = from; i < Math.min(from + PAGE_SIZE, all.size()); i++) {
                    rows.add(article(state, all.get(i), null));
                }
                metadata.put("totalCount", all.size());
                metadata.put("isLastPage", from + PAGE_SIZE >= all.size());
            } else if ("L".equals(type)) {
                List<CafeState.Like> all = liked(state, member);
                int from = 0;
                if (call.global) {
                    from = Math.max(call.intParam("offset", 0), 0);
                } else if (call.param("lastLikedItDateTime") != null) {
                    long before = Long.parseLong(call.param("lastLikedItDateTime"));
                    while (from < all.size() && all.get(from).likedAt >= before) {
                        from++;
                    }
                }
                int to = Math.min(from + PAGE_SIZE, all.size());
                for (CafeState.Like like : all.subList(Math.min(from, to), to)) {
                    rows.add(article(state, state.article(like.articleId), like));
                }
                metadata.put("totalCount", all.size());
                metadata.put("nextOffset", to < all.size() ? to : -1);
                metadata.put("lastPage", to >= all.size());
            } else {
                List<CafeState.Article> all = written(state, member);
                int last = call.intParam("lastArticleId", -1);
                for (CafeState.Article article : all) {
                    if ((last == -1 || article.articleId < last) && rows.size() < PAGE_SIZE) {
                        rows.add(article(state, article, null));
                    }
                }
                metadata.put("totalCount", all.size());
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("articles", rows);
            answer.put("metadata", metadata);
            return answer;
        }
    }

    private static List<CafeState.Article> written(CafeState state, CafeState.Member member) {
        List<CafeState.Article> list = new ArrayList<>();
        for (CafeState.Article article : state.articles) {
            if (article.writerId.equals(member.memberId)) {
                list.add(article);
            }
        }
        list.sort(Comparator.comparingInt((CafeState.Article a) -> a.articleId).reversed());
        return list;
    }

    /** Articles the member commented on, latest comment first. */
    private static List<CafeState.Article> commented(CafeState state, CafeState.Member member) {
        List<CafeState.Comment> comments = new ArrayList<>();
        for (CafeState.Comment comment : state.comments) {
            if (comment.writerId.equals(member.memberId) && !comment.deleted) {
                comments.add(comment);
            }
        }
        comments.sort(Comparator.comparingLong((CafeState.Comment c) -> c.writeDate).reversed());
        List<CafeState.Article> list = new ArrayList<>();
        for (CafeState.Comment comment : comments) {
            CafeState.Article article = state.article(comment.articleId);
            if (article != null && !list.contains(article)) {
                list.add(article);
            }
        }
        return list;
    }

    private static List<CafeState.Like> liked(CafeState state, CafeState.Member member) {
        List<CafeState.Like> list = new ArrayList<>();
        for (CafeState.Like like : state.likes) {
            if (like.memberId.equals(member.memberId) && state.article(like.articleId) != null) {
                list.add(like);
            }
        }
        list.sort(Comparator.comparingLong((CafeState.Like l) -> l.likedAt).reversed());
        return list;
    }

    private static List<CafeState.Article> likedArticles(CafeState state, CafeState.Member member) {
        List<CafeState.Article> list = new ArrayList<>();
        for (CafeState.Like like : liked(state, member)) {
            list.add(state.article(like.articleId));
        }
        return list;
    }

    private static Map<String, Object> article(CafeState state, CafeState.Article article, CafeState.Like like) {
        Map<String, Object> row = new HashMap<>();
        row.put("articleId", article.articleId);
        row.put("subject", article.subject);
        row.put("menuName", article.menuName);
        CafeState.Member writer = state.member(article.writerId);
        row.put("writerNickname", writer == null ? null : writer.nickname);
        row.put("writeDateTime", article.writeDateTime);
        row.put("readCount", article.readCount);
        row.put("thumbnailImage", article.thumbnailImage);
        int comments = 0;
        for (CafeState.Comment comment : state.comments) {
            if (comment.articleId == article.articleId && !comment.deleted) {
                comments++;
            }
        }
        row.put("commentCount", comments);
        row.put("likeCount", state.likeCount(article.articleId));
        if (like != null) {
            row.put("likedItDateTime", String.valueOf(like.likedAt));
        }
        return row;
    }
}
