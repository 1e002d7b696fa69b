/*
 * Describes where an update payload lives: a URL, a byte offset and size within it, and a list of
 * property strings. Values are set through the chained Builder and copied into an instance by
 * build(). No field is validated, so any value that is not set stays null or zero.
 */
package com.drametix.genericupdate.a12_to_a14;

import java.io.Serializable;
import java.util.List;

public class PayloadSpec implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 41043L;

    private String mUrl;

    private long mOffset;

    private long mSize;

    private List<String> mProperties;

    public PayloadSpec(Builder builder) {
        mUrl = builder.mUrl;
        mOffset = builder.mOffset;
        mSize = builder.mSize;
        // The list is stored by reference, so later changes to the list passed to properties()
        // show through getProperties().
        mProperties = builder.mProperties;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUrl() {
        return mUrl;
    }

    public long getOffset() {
        return mOffset;
    }

    public long getSize() {
        return mSize;
    }

    public List<String> getProperties() {
        return mProperties;
    }

    /**
     * PayloadSpec builder static inner class.
     */
    public static class Builder {

        private String mUrl;

        private long mOffset;

        private long mSize;

        private List<String> mProperties;

        /**
         * Package Url
         */
        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        /**
         * Package offset
         */
        public Builder offset(long offset) {
            mOffset = offset;
            return this;
        }

        /**
         * Package size
         */
        public Builder size(long size) {
            mSize = size;
            return this;
        }

        /**
         * Properties
         */
        public Builder properties(List<String> properties) {
            mProperties = properties;
            return this;
        }

        /**
         * Returns a {@code PayloadSpec} built from the parameters previously set.
         *
         * @return a {@code PayloadSpec} built with parameters of this {@code PayloadSpec.Builder}
         */
        public PayloadSpec build() {
            // Each call makes a new instance, so one builder can produce several specs.
            return new PayloadSpec(this);
        }
    }
}
