/*
 * Stand-in for the jTumblr API client library (com.astrientlabs.jtumblr): base of the API answers,
 * holding the envelope's "meta" part.
 */
package com.astrientlabs.jtumblr;

/**
 * Base of the API answers: the "meta" object of the envelope.
 */
public class TumblrObject {

    private Meta meta;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * The envelope's {"status":201,"msg":"Created"}; the status is read as text ("201").
     */
    public static class Meta {
        private String status;
        private String msg;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }
    }
}
