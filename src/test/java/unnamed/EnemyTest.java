/*
 * Drives the falling items through a held run: spawns and moves them, drops them at the bottom,
 * catches them over stars with fireOver, and scores chains put straight into trail with
 * processTrail. Each test starts from Game.newRun, which leaves the game in state 22, so the test
 * calls the game's steps itself. Where a test lets the game thread run, it sets another state for
 * a while and puts 22 back before asserting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void itemsFallAndSideItemsDriftIn() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        boolean left = false, right = false, top = false;
        // Spawning is random, so it repeats for at most 1000 items, until an item from each of the
        // three sides has been seen; the final assertion fails if one never came.
        for (int n = 0; n < 1000 && !(left && right && top); ++n)
        {
            c.spawnEnemy();
            final Enemy item = c.newEnemy;
            final int x = item.posX, y = item.posY;
            item.move();
            // Every spawned item must fall itemSpeed pixels in one move.
            assertEquals(y + c.itemSpeed, item.posY);
            if (x < 0)
            {
                left = true;
                // Drift is 1 for an item left of the screen, so an item at x -16 is at -15 after
                // one move.
                assertTrue(item.posX > x);
            } else if (x >= c.getWidth())
            {
                right = true;
                assertTrue(item.posX < x);
            } else
            {
                top = true;
                // An item within the screen's width must start above it and fall without drift.
                assertTrue(y < 0);
                assertEquals(x, item.posX);
            }
        }
        assertTrue(left && right && top);
    }

    private static void twoItemsAtTheBottom(final SkyCanvas c, final int state) throws Exception
    {
        // Both items sit two pixels above bottomY at x 60 and 100. activate runs before they are
        // added so their drift is set, and the chosen state lets the game thread move them until
        // both are gone.
        final Enemy first = Game.item(c, 8, 1, 6, 60, c.bottomY - 2);
        final Enemy second = Game.item(c, 8, 2, 6, 100, c.bottomY - 2);
        first.activate();
        second.activate();
        c.enemies.addElement(first);
        c.enemies.addElement(second);
        c.state = (byte) state;
        Game.waitUntil(new Game.Condition()
        {
            public boolean holds()
            {
                return !c.enemies.contains(first) && !c.enemies.contains(second);
            }
        });
    }

    @Test
    public void aColoredItemAtTheBottomCostsOneLife() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        twoItemsAtTheBottom(c, 31);
        // Five frames let the game thread settle both losses before the game is held and lives is
        // read: two items cost two lives.
        Thread.sleep(5 * c.frameDelay);
        c.state = 22;
        assertEquals(c.baseLives - 2, c.lives);

        // on the last life, two items together end the run, here in the slow effect
        final SkyCanvas last = Game.newRun();
        last.lives = 1;
        twoItemsAtTheBottom(last, 33);
        Game.waitUntil(new Game.Condition()
        {
            public boolean holds()
            {
                return last.state != 33;
            }
        });
        // With one life left, the state leaves 33 for 45; the second wait lets it go on to 38 or
        // 21 before the test returns.
        assertEquals(45, last.state);
        Game.waitUntil(new Game.Condition()
        {
            public boolean holds()
            {
                return last.state == 38 || last.state == 21;
            }
        });
    }

    private static void fireOver(final SkyCanvas c, final Enemy item)
    {
        // Puts the player on the item and runs one handleMove with moveCommand 8 and fired
        // cleared, so the catch happens on the test's thread.
        c.player.setPosition(item.posX, item.posY);
        c.moveCommand = 8;
        c.fired = false;
        c.handleMove();
    }

    @Test
    public void anItemCaughtOverAStarCarriesItAndComesBackToFreeIt() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        final Enemy star = (Enemy) c.targets.elementAt(0);
        final Enemy item = Game.item(c, 8, 2, 6, star.posX, star.posY);
        // Two rounds check that a freed star can be taken again. The item is added anew each round
        // because the round's end removes it after its return to enemies.
        for (int round = 0; round < 2; ++round)
        {
            c.enemies.addElement(item);
            fireOver(c, item);
            assertTrue(c.flying.contains(item));
            assertFalse(c.enemies.contains(item));
            assertTrue(star.taken);
            // updateFlying is called by hand, up to 1000 times, until the item leaves flying.
            for (int tick = 0; tick < 1000 && c.flying.contains(item); ++tick)
            {
                c.updateFlying();
            }
            assertTrue(c.enemies.contains(item));
            assertFalse(star.taken);
            c.enemies.removeElement(item);
        }
    }

    @Test
    public void aFullChainScoresBySizeAndSameColorNeighbours() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        // Two red items, big then plant, and a small blue one. The expected 70 is written as three
        // size terms plus one bonus for the adjacent red pair.
        c.trail.addElement(Game.item(c, 8, 1, 5, 0, 0));
        c.trail.addElement(Game.item(c, 8, 1, 6, 0, 0));
        c.trail.addElement(Game.item(c, 8, 3, 7, 0, 0));
        c.processTrail();
        assertEquals(10 + 20 + 30 + 10, c.score);
        assertEquals(0, c.trail.size());
        assertEquals(3, c.fadingItems.size());
        // chainsLeft drops and the state stays 22, unlike the level's last chain in the test
        // below.
        assertEquals(7, c.chainsLeft);
        assertEquals(22, c.state);
    }

    @Test
    public void aSpecialItemInAChainSetsOffItsEffect() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        c.trail.addElement(Game.item(c, 8, 1, 5, 0, 0));
        c.trail.addElement(Game.item(c, 11, 0, 0, 0, 0));
        c.trail.addElement(Game.item(c, 8, 2, 5, 0, 0));
        c.processTrail();
        // Kind 11 in the middle sets state 34 and only the two big colored items score, 20. The
        // state is read and then put back to 22 so the effect is held.
        final byte state = c.state;
        c.state = 22;
        assertEquals(34, state);
        assertEquals(20, c.score);

        // a speed effect chained during the slow effect ends the slowing
        c.state = 33;
        // The slow effect runs until it arms savedItemSpeed. A chain with kind 9 must then arm the
        // speed effect, and moveInterval 1 is what the test reads as the slowing having ended.
        waitForEffect(c, 33);
        c.trail.addElement(Game.item(c, 8, 1, 5, 0, 0));
        c.trail.addElement(Game.item(c, 9, 0, 0, 0, 0));
        c.trail.addElement(Game.item(c, 8, 2, 5, 0, 0));
        c.processTrail();
        waitForEffect(c, 32);
        assertEquals(1, c.moveInterval);

        // leaving the speed effect through the game menu ends it, and the next one works again
        c.state = 32;
        // -6 opens the game menu and the FIRE key's code picks its entry. Three frames later
        // playerSpeed is 4 again, and the next speed effect raises it to 6.
        c.keyPressee(-6);
        c.keyPressee(c.getKeyCode(Canvas.FIRE));
        Thread.sleep(3 * c.frameDelay);
        c.state = 22;
        assertEquals(4, c.playerSpeed);
        c.state = 32;
        waitForEffect(c, 32);
        assertEquals(6, c.playerSpeed);
    }

    /** Waits until the effect has armed its timer, then holds the game. */
    private static void waitForEffect(final SkyCanvas c, final int state) throws Exception
    {
        Game.waitUntil(new Game.Condition()
        {
            public boolean holds()
            {
                // -1 in the saved field means the effect has not armed it yet.
                return (state == 32 ? c.savedSpeed : c.savedItemSpeed) != -1;
            }
        });
        c.state = 22;
    }

    @Test
    public void carryingEveryStarAtOnceScoresTheLevelBonusAndLaysNewStars() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        final Object first = c.targets.elementAt(0);
        // One item is put over each star and caught by fireOver. After the last catch, 200 is
        // scored, flying is empty and a full new set of stars has replaced the old one.
        for (int i = 0; i < c.targetCount; ++i)
        {
            final Enemy star = (Enemy) c.targets.elementAt(i);
            final Enemy item = Game.item(c, 8, 4, 6, star.posX, star.posY);
            c.enemies.addElement(item);
            fireOver(c, item);
        }
        assertEquals(200, c.score);
        assertEquals(0, c.flying.size());
        assertEquals(c.targetCount, c.targets.size());
        assertFalse(c.targets.contains(first));
    }

    @Test
    public void theLastChainOfALevelRaisesTheLevelAndRefillsTheLives() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        // chainsLeft 0 makes this chain the level's last, and lives 4 lets the refill to maxLives
        // show. Colors 1 to targetCount make the chain as long as the star count.
        c.chainsLeft = 0;
        c.lives = 4;
        for (int i = 0; i < c.targetCount; ++i)
        {
            c.trail.addElement(Game.item(c, 8, i + 1, 6, 0, 0));
        }
        c.processTrail();
        final byte state = c.state;
        c.state = 22;
        // The state is read before the game is held again; 39 comes with level 2 and stageMinor 1.
        assertEquals(39, state);
        assertEquals(2, c.level);
        assertEquals(c.maxLives, c.lives);
        assertEquals(1, c.stageMinor);
    }
}
