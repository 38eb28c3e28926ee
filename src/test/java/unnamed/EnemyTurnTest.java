package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EnemyTurnTest extends GameHarness {
    @Test
    public void enemiesWalkFallAndShootTheBase() {
        openStageSelect();
        startLevel(2);
        // Level 3's enemies start on the high ground at the right; one is put at its edge.
        Character edge = enemy(0);
        edge.setPosition(385, 254);
        Character walker = enemy(1);
        int startX = walker.x;
        // With this seed the enemy at the edge walks on instead of stopping to shoot.
        GameScene.random.setSeed(2);
        passTurn();
        assertEquals("where the ground ends it fell", 286, edge.y);
        assertTrue("it walked towards the base", walker.x < startX - 10);
        // hp falling below hpMax means the base has been hit.
        for (int turn = 0; GameScene.hp == GameScene.hpMax; turn++) {
            assertTrue("the enemies shoot the base within six turns", turn < 6);
            passTurn();
        }
        // passTurn also returns on stage 5, the defeat, so this checks that the battle goes on.
        assertEquals("the player's turn again", 1, GameScene.battleStage);
    }
}
