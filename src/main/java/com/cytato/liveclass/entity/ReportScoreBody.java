package com.cytato.liveclass.entity;

/**
 * Body of the doc page's "report.test.score" message: animation 1 question, 2 read, 3 timeout,
 * 4 wrong; and the score.
 */
public class ReportScoreBody {
    private int animation;
    private int score;

    public int getAnimation() {
        return animation;
    }

    public int getScore() {
        return score;
    }
}
