// Stand-in for the cafe API's cafe info route.
package com.naver.glink.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The cafe's info: GET info.
 */
class CafeCoreRoutes implements CafeServer.RouteGroup {

    @Override
    public void register(CafeServer server) {
        server.route("GET", "info", call -> {
            CafeState state = call.state;
            synchronized (state) {
                Map<String, Object> info = new HashMap<>();
                info.put("cafeId", state.cafe.cafeId);
                info.put("cafeName", state.cafe.cafeName);
                info.put("introduction", state.cafe.introduction);
                info.put("cafeImage", state.cafe.cafeImage);
                info.put("terms", state.cafe.terms);
                info.put("encryptedAgreeTerms", state.cafe.terms == null ? null : "agreed-" + state.cafe.cafeId);
                int count = 0;
                for (CafeState.Member member : state.members) {
                    if (CafeState.JOINED.equals(member.state)) {
                        count++;
                    }
                }
                info.put("memberCount", count);
                return info;
            }
        });
    }
}
