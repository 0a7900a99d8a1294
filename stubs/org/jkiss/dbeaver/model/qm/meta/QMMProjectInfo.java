/* Stand-in for the host application's API (not the real host code): the project a connection belongs to. */
package org.jkiss.dbeaver.model.qm.meta;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class QMMProjectInfo {

    private final String id;
    private final String name;
    private final String path;
    private final boolean anonymous;

    private QMMProjectInfo(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.path = builder.path;
        this.anonymous = builder.anonymous;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    /** Name-based UUID of the project id, so a project keeps its UUID across runs. */
    public UUID getUuid() {
        return UUID.nameUUIDFromBytes(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
    }

    public String getPath() {
        return path;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public static class Builder {
        private String id;
        private String name;
        private String path;
        private boolean anonymous;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setAnonymous(boolean anonymous) {
            this.anonymous = anonymous;
            return this;
        }

        public QMMProjectInfo build() {
            return new QMMProjectInfo(this);
        }
    }
}
