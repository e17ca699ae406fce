package com.valtavik.ta.model;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class AdviceTest {

    /** The score panel splits an entry on the separator into its key and every value. */
    @Test
    public void everyParameterFollowsTheKeyAndNoneIsRequired() {
        Advice advice = new Advice();
        advice.addAdvice("points_clean_rounds", "6 pts", "(2)");
        advice.addAdvice("points_winner");
        assertEquals(Arrays.asList("points_clean_rounds" + Advice.separator + "6 pts" + Advice.separator + "(2)",
                "points_winner"), advice.getAdviceList());
    }
}
