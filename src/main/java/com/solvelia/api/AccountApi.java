/*
 * Wraps the /account endpoints under the fixed base URL passed to AbstractApi. Each endpoint group
 * is reached through a small inner class returned by a factory method, so calls read as chains
 * such as links().uri(u).get(). Every call builds a Request with _request from an HTTP method, a
 * path relative to that base and the expected result type, then hands it to _execute, whose value
 * becomes the method's result. The inner classes are non-static, so they share this instance's
 * config; ByLinksWithUri also holds the uri chosen through ByLinks.uri.
 */
package com.solvelia.api;

import com.solvelia.api.model.account.Account;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.Credentials;
import com.solvelia.api.model.solvelia.PublicationModeEnum;
import com.solvelia.api.model.solvelia.PublicationTtlEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.solvelia.api.model.solvelia.Usage;
import com.belnolix.api.jabbanizer.AbstractApi;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.parser.TypeReference;
import com.belnolix.api.jabbanizer.request.Request;

import java.util.List;

public class AccountApi extends AbstractApi {

    /**
     * The base URL is fixed here; only config differs between instances.
     */
    public AccountApi(JabbanizerConfig config) {
        super("https://api.solvelia.com/1.0", config);
    }

    /**
     * Returns a new stateless accessor on each call; creating it sends nothing, only its own
     * method does.
     */
    public ByActivate activate() {
        return new ByActivate();
    }

    public ByCredentials credentials() {
        return new ByCredentials();
    }

    /**
     * Reads /account directly, not through an inner class, and maps the reply into Account.
     */
    public Account get() {
        Request request = _request(HttpMethod.GET, "/account", Account.class).build();
        return _execute(request);
    }

    public ByGetAllLinks getAllLinks() {
        return new ByGetAllLinks();
    }

    public ByLinks links() {
        return new ByLinks();
    }

    public ByUsage usage() {
        return new ByUsage();
    }

    public ByWebappToken webappToken() {
        return new ByWebappToken();
    }

    public class ByActivate {
        private ByActivate() {
        }

        public void post() {
            // Void.class means no response body is mapped, and the value of _execute is discarded.
            Request request = _request(HttpMethod.POST, "/account/activate", Void.class).build();
            _execute(request);
        }
    }

    public class ByCredentials {
        private ByCredentials() {
        }

        public Credentials get() {
            Request request = _request(HttpMethod.GET, "/account/credentials", Credentials.class).build();
            return _execute(request);
        }
    }

    public class ByGetAllLinks {
        private ByGetAllLinks() {
        }

        public List<Link> query() {
            // The anonymous subclass records List<Link> in its generic superclass, a type that a
            // Class literal such as List.class cannot carry, so the reply can be read as a list of
            // Link.
            TypeReference typeReference = new TypeReference<List<Link>>() {
            };
            Request request = _request(HttpMethod.GET, "/account/getAllLinks", typeReference).build();
            return _execute(request);
        }
    }

    public class ByLinks {
        private ByLinks() {
        }

        /**
         * The enum parameters limit ttl, mode and type to the constants those enums declare; for
         * example, ttl can only be 1, 5, 10, 15, 20, 25 or 30.
         */
        public Link post(String comment, PublicationTtlEnum ttl, PublicationModeEnum mode, PublicationTypeEnum type,
                String container, String uri) {
            // Each argument becomes a named body field, in the order written.
            Request request = _request(HttpMethod.POST, "/account/links", Link.class) //
                    .body("comment", comment) //
                    .body("ttl", ttl) //
                    .body("mode", mode) //
                    .body("type", type) //
                    .body("container", container) //
                    .body("uri", uri) //
                    .build();
            return _execute(request);
        }

        /**
         * Stores uri for the delete and get calls on the returned object; no request is sent until
         * one of them runs.
         */
        public ByLinksWithUri uri(String uri) {
            return new ByLinksWithUri(uri);
        }

        public class ByLinksWithUri {
            /**
             * Set once in the constructor and read by both calls, so one ByLinksWithUri can read
             * and then delete the same link.
             */
            private String uriPath;

            private ByLinksWithUri(String uriPath) {
                this.uriPath = uriPath;
            }

            public void delete() {
                Request request = _request(HttpMethod.DELETE, "/account/links/{uri}", Void.class) //
                        .pathParam(uriPath) //
                        .build();
                _execute(request);
            }

            public Link get() {
                Request request = _request(HttpMethod.GET, "/account/links/{uri}", Link.class) //
                        .pathParam(uriPath) //
                        .build();
                return _execute(request);
            }
        }

    }

    public class ByUsage {
        private ByUsage() {
        }

        public Usage get() {
            Request request = _request(HttpMethod.GET, "/account/usage", Usage.class).build();
            return _execute(request);
        }
    }

    public class ByWebappToken {
        private ByWebappToken() {
        }

        public String get() {
            // The reply is mapped to a plain String rather than a model class.
            Request request = _request(HttpMethod.GET, "/account/webappToken", String.class).build();
            return _execute(request);
        }
    }

}
