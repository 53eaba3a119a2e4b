package com.game.world;

import java.lang.reflect.Array;

/**
 * One map's special monster spots: five {column, row} pairs, all starting at -1, plus one
 * beaten flag per spot.
 */
public final class SkillBar {
   public String mapName;
   public int[][] spots;
   public boolean[] beaten;
   private static int spotCount = 5;

   public SkillBar(String mapName) {
      this.mapName = mapName;
      // Same shape as new int[spotCount][2].
      this.spots = (int[][])Array.newInstance(Integer.TYPE, new int[]{spotCount, 2});
      this.beaten = new boolean[spotCount];

      int i;
      for(i = 0; i < this.spots.length; ++i) {
         this.spots[i][0] = -1;
         this.spots[i][1] = -1;
      }

      for(i = 0; i < this.beaten.length; ++i) {
         this.beaten[i] = false;
      }

   }
}
