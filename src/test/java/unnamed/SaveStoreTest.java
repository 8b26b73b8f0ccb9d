/*
 * Round-trips the saved run and the high-score table through the canvas and its SaveStore record
 * stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

public class SaveStoreTest
{
    @Test
    public void aSavedRunIsContinuedAndASecondSaveReplacesTheFirst() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        c.score = 5;
        // A first save with score 5 must be replaced by the second save, leaving a single record.
        c.saveGame();
        c.level = 4;
        c.score = 1234;
        c.itemSpeed = 2;
        c.spawnInterval = 31;
        c.lives = 7;
        c.targetCount = 5;
        c.chainsLeft = 3;
        c.leftSpawnRate = 11;
        c.rightSpawnRate = 23;
        c.stageMajor = 2;
        c.stageMinor = 1;
        c.maxLives = 10;
        // spawnTargets lays targetCount stars, here 5. The Vector is kept to compare their
        // positions with the stars loadSavedStage places.
        c.spawnTargets();
        final Vector stars = c.targets;
        c.saveGame();
        assertEquals(1, c.saveStore.stageRecords.numRecords());

        // reset clears the run before loadSavedStage reads every field back from the record.
        c.reset();
        c.loadSavedStage();
        assertEquals(4, c.level);
        assertEquals(1234, c.score);
        assertEquals(2, c.itemSpeed);
        assertEquals(31, c.spawnInterval);
        assertEquals(7, c.lives);
        assertEquals(5, c.targetCount);
        assertEquals(3, c.chainsLeft);
        assertEquals(11, c.leftSpawnRate);
        assertEquals(23, c.rightSpawnRate);
        assertEquals(2, c.stageMajor);
        assertEquals(1, c.stageMinor);
        assertEquals(10, c.maxLives);
        assertEquals(5, c.targets.size());
        for (int i = 0; i < 5; ++i)
        {
            assertEquals(((Enemy) stars.elementAt(i)).posX, ((Enemy) c.targets.elementAt(i)).posX);
            assertEquals(((Enemy) stars.elementAt(i)).posY, ((Enemy) c.targets.elementAt(i)).posY);
        }
    }

    @Test
    public void highScoresComeBestFirstAndTheTableKeepsItsSize() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        // Eight saves go into a table of seven. 100, the lowest, is dropped, and the rest come
        // back best first.
        final int[] scores = {300, 100, 800, 500, 200, 700, 400, 600};
        for (int i = 0; i < scores.length; ++i)
        {
            c.score = scores[i];
            // Each name is built from its save's index, so the expected string shows which save
            // each row came from.
            c.saveStore.saveName(c.encodeName(new byte[] {(byte) i, -1, -1}));
        }
        final Vector read = new Vector();
        while (c.saveStore.scoreRecords.hasNextElement())
        {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.saveStore.scoreRecords.nextRecord()));
            read.addElement(in.readUTF() + " " + in.readInt());
        }
        // Rewinds the shared enumeration for later readers.
        c.saveStore.scoreRecords.reset();
        assertEquals("[C+10 800, F+10 700, H+10 600, D+10 500, G+10 400, A+10 300, E+10 200]", read.toString());
        // The table is full and 200 is its lowest score, so 150 does not qualify and 250 does.
        assertFalse(c.saveStore.isHighScore(150));
        assertTrue(c.saveStore.isHighScore(250));
    }
}
