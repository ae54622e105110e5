package stubserver;

/** Routes /api/v2/, /auth/v1/ and /chat/v1/ to the area handlers; each answers null for a path it does not serve. */
class Api {
    private final AccountApi account;
    private final WishApi wish;
    private final CoupleApi couple;

    Api(Store store, Broker broker) {
        account = new AccountApi(store);
        wish = new WishApi(store);
        couple = new CoupleApi(store, broker, wish);
    }

    Object handle(Req r, String area) {
        if (area.equals("auth")) return account.auth(r);
        if (area.equals("chat")) return account.chat(r);
        Object out = account.api(r);
        if (out == null) out = wish.handle(r);
        if (out == null) out = couple.handle(r);
        return out;
    }
}
