/*
 * Builds the text of a me query from the fields a caller chooses. builder() returns a Builder
 * whose with methods set flags or a BitmojiQuery, and build() formats them into an immutable
 * MeQuery whose getQuery() returns that text.
 */
package com.dorberel.kit.sdk.login.api;

public final class MeQuery {
    public static MeQuery.Builder builder() {
        return new MeQuery.Builder();
    }

    public final String getQuery() {
        return this.query;
    }

    private MeQuery(String query) {
        this.query = query;
    }

    private final String query;

    public static class Builder {
        private static final String DISPLAY_NAME_FIELD = "displayName";
        private static final String EXTERNAL_ID_FIELD = "externalID";
        private static final String ID_TOKEN_FIELD = "idToken";

        private boolean includeDisplayName;
        private boolean includeExternalId;
        private boolean includeIdToken;
        private BitmojiQuery bitmoji;

        private Builder() {
        }

        /**
         * Each chosen field fills one of four slots and each unchosen one is an empty string, so
         * the separating spaces remain: withDisplayName alone gives {me{displayName   }}.
         */
        public MeQuery build() {
            BitmojiQuery bitmojiQuery;
            if ((this.includeDisplayName || this.includeExternalId || this.includeIdToken) || this.bitmoji != null) {
                String displayName = this.includeDisplayName ? "displayName" : "";
                String externalId = this.includeExternalId ? "externalID" : "";
                String idToken = this.includeIdToken ? "idToken" : "";
                BitmojiQuery currentBitmoji = this.bitmoji;
                String bitmojiFields = currentBitmoji != null ? currentBitmoji.getQuery() : "";
                Object[] formatArgs = new Object[]{displayName, externalId, idToken, bitmojiFields};
                String queryText = String.format("{me{%s %s %s %s}}", formatArgs);
                return new MeQuery(queryText);
            } else {
                // nothing requested: ask for every field
                this.includeDisplayName = true;
                this.includeExternalId = true;
                this.includeIdToken = true;
                bitmojiQuery = BitmojiQuery.builder().build();
                this.bitmoji = bitmojiQuery;
                // The flags are now set, so this second call takes the first branch and recurses
                // only one level. The builder keeps these settings for any later build.
                return this.build();
            }
        }

        /**
         * Passing null removes the bitmoji part; if no flags are set either, build then asks for
         * every field.
         */
        public MeQuery.Builder withBitmoji(BitmojiQuery bitmoji) {
            this.bitmoji = bitmoji;
            return this;
        }

        public MeQuery.Builder withDisplayName() {
            this.includeDisplayName = true;
            return this;
        }

        public MeQuery.Builder withExternalId() {
            this.includeExternalId = true;
            return this;
        }

        public MeQuery.Builder withIdToken() {
            this.includeIdToken = true;
            return this;
        }
    }
}
