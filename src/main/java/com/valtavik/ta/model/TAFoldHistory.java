/*
 * Mutable serializable record of one fold: its played entries, the first player's position and the
 * winner's position, all set without checks. setFold keeps the caller's list and getFold returns
 * that same list, so changes made by either side show through; fields not yet set stay null or 0.
 */
package com.valtavik.ta.model;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a single fold played in ta.
 */
public class TAFoldHistory implements Serializable {

  private static final long serialVersionUID = -8300047887153387418L;

  private List<AdvicedCardAndRankWithPlayer> fold;
  private int firstPlayerPosition;
  private int winnerPosition;

  public final List<AdvicedCardAndRankWithPlayer> getFold() {
    return fold;
  }

  public final int getFirstPlayerPosition() {
    return firstPlayerPosition;
  }

  public final int getWinnerPosition() {
    return winnerPosition;
  }

  public final void setFold(List<AdvicedCardAndRankWithPlayer> fold) {
    this.fold = fold;
  }

  public final void setFirstPlayerPosition(int firstPlayerPosition) {
    this.firstPlayerPosition = firstPlayerPosition;
  }

  public final void setWinnerPosition(int winnerPosition) {
    this.winnerPosition = winnerPosition;
  }
}
