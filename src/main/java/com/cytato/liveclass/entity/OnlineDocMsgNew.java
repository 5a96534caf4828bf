/*
 * Plain holder for an online-document message: api and version at the top, and a nested Command
 * carrying a command name, an actor and seven integer values. Command's numeric setters take
 * strings and convert them, while its getters return ints. The command field is null until
 * setCommand is called.
 */
package com.cytato.liveclass.entity;

public class OnlineDocMsgNew {
    private String api;
    private String version;
    private Command command;

    /**
     * Its numeric setters all follow one rule: parse decimal text, and on any failure print the
     * trace and store 0.
     */
    public static class Command {
        /**
         * A new Command carries this name until setCmd replaces it.
         */
        private String cmd = "floatPreviewGeometryChanged";
        private String actor;
        private int st;
        private int x;
        private int y;
        private int w;
        private int h;
        private int cw; // 画板实际宽度
        private int ch; // 画板实际高度

        public String getCmd() {
            return cmd;
        }

        public void setCmd(String cmd) {
            this.cmd = cmd;
        }

        public String getActor() {
            return actor;
        }

        public void setActor(String actor) {
            this.actor = actor;
        }

        public int getSt() {
            return st;
        }

        /**
         * Integer.parseInt accepts an optional sign and digits only: "12" gives 12 and "-3" gives
         * -3, while "12.5", " 12", "" and null throw and leave 0.
         */
        public void setSt(String st) {
            try {
                this.st = Integer.parseInt(st);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Zero overwrites any earlier value, so callers see a bad value and a real 0 the
                // same way.
                this.st = 0;
            }

        }

        public int getX() {
            return x;
        }

        public void setX(String x) {
            try {
                this.x = Integer.parseInt(x);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.x = 0;
            }
        }

        public int getY() {
            return y;
        }

        public void setY(String y) {
            try {
                this.y = Integer.parseInt(y);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.y = 0;
            }
        }

        public int getW() {
            return w;
        }

        public void setW(String w) {
            try {
                this.w = Integer.parseInt(w);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.w = 0;
            }
        }

        public int getH() {
            return h;
        }

        public void setH(String h) {
            try {
                this.h = Integer.parseInt(h);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.h = 0;
            }
        }

        public int getCw() {
            return cw;
        }

        /**
         * Values outside the int range, such as "3000000000", also throw here and end up as 0.
         */
        public void setCw(String cw) {
            try {
                this.cw = Integer.parseInt(cw);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.cw = 0;
            }
        }

        public int getCh() {
            return ch;
        }

        public void setCh(String ch) {
            try {
                this.ch = Integer.parseInt(ch);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.ch = 0;
            }
        }
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Stores the reference as given, so later changes to that Command show through getCommand.
     */
    public void setCommand(Command command) {
        this.command = command;
    }
}
