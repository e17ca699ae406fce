package com.valtavik.ta.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class TACardPackageTest {

    /** A fair shuffle may leave a card where it was: the first registered card is sometimes drawn first. */
    @Test
    public void shuffleCanLeaveACardInPlace() {
        int inPlace = 0;
        for (int i = 0; i < 500; i++) {
            TACardPackage.resetDeck();
            TACardPackage.shuffleDeck();
            if (TACardPackage.drawCard().get(0) == TACardPackage.quadRank1) inPlace++;
        }
        assertTrue(inPlace > 0 && inPlace < 100);
    }
}
