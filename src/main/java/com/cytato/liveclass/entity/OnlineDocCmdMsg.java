/*
 * Holds a docSendMessage in Gson's model. Everything except the body maps to plain fields. The
 * body goes through its own TypeAdapter, which keeps the JSON as a tree instead of binding it to
 * fixed fields.
 */
package com.cytato.liveclass.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * onlineDoc docSendMessage: {command:{cmd, docID, content:{msg, body:{..}}}}. The body is free
 * form and is kept whole, so toJsonString gives it back as it came.
 */
public class OnlineDocCmdMsg {
    private String api;
    private Command command;
    private String version;

    public Command getCommand() {
        return command;
    }

    public static class Command {
        private String cmd;
        private String docID;
        private Content content;

        public Content getContent() {
            return content;
        }

        public static class Content {
            private String msg;
            private Body body;

            public String getMsg() {
                return msg;
            }

            public Body getBody() {
                return body;
            }

            /**
             * The annotation makes Gson use Adapter for every Body field, so a body of any shape
             * survives a read and a write.
             */
            @JsonAdapter(Body.Adapter.class)
            public static class Body {
                /**
                 * The body as a JSON tree; only Adapter.read sets it.
                 */
                private JsonElement value;

                /**
                 * Gives the tree as compact JSON; a body that arrived as {"a":1} comes back as
                 * {"a":1}.
                 */
                public String toJsonString() {
                    return value.toString();
                }

                static class Adapter extends TypeAdapter<Body> {
                    @Override
                    public void write(JsonWriter out, Body body) throws IOException {
                        // jsonValue writes the string as raw JSON instead of quoting it. A null
                        // body is written as JSON null.
                        out.jsonValue(body == null ? null : body.toJsonString());
                    }

                    @Override
                    public Body read(JsonReader in) {
                        Body body = new Body();
                        // Parses exactly one JSON value from the stream and leaves the reader
                        // after it, so the fields around the body are read as usual.
                        body.value = new JsonParser().parse(in);
                        return body;
                    }
                }
            }
        }
    }
}
