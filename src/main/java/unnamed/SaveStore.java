package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The high-score table and the saved run, kept in record stores so they outlast the MIDlet.
 * scoreRecords gives the scores best first; stageRecords gives the saved run, if there is one.
 */
public final class SaveStore implements RecordComparator
{
	/**
	 * Rows of the high-score screen: 24 px apart from y 52 on the 220 px screen.
	 */
	private static final int TABLE_SIZE = 7;

	public RecordEnumeration scoreRecords;
	public RecordEnumeration stageRecords;
	private RecordStore scores;
	private RecordStore stage;
	private final SkyCanvas canvas;

	public SaveStore(final SkyCanvas canvas)
	{
		this.canvas = canvas;
		try
		{
			this.scores = RecordStore.openRecordStore("scores", true);
			this.stage = RecordStore.openRecordStore("stage", true);
			// Not kept updated, so saveName builds it again after each change.
			this.scoreRecords = this.scores.enumerateRecords(null, this, false);
			this.stageRecords = this.stage.enumerateRecords(null, null, false);
		}
		catch (RecordStoreException ex) {}
	}

	/**
	 * Orders score records best first.
	 */
	public final int compare(final byte[] a, final byte[] b)
	{
		final int scoreA = readScore(a);
		final int scoreB = readScore(b);
		return scoreA > scoreB ? RecordComparator.PRECEDES : scoreA < scoreB ? RecordComparator.FOLLOWS : RecordComparator.EQUIVALENT;
	}

	private static int readScore(final byte[] record)
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
			// Skips the name; the score follows it, as saveName writes them.
			dataInputStream.readUTF();
			return dataInputStream.readInt();
		}
		catch (IOException ex)
		{
			// An unreadable record counts as 0, so it sorts last.
			return 0;
		}
	}

	/**
	 * The id of the lowest score in the table, or -1 when the table is not full.
	 */
	private int lowestFullRecord() throws RecordStoreException
	{
		if (this.scores.getNumRecords() < TABLE_SIZE)
		{
			return -1;
		}
		// The last id in best-first order is the lowest score.
		final RecordEnumeration all = this.scores.enumerateRecords(null, this, false);
		int id = -1;
		while (all.hasNextElement())
		{
			id = all.nextRecordId();
		}
		all.destroy();
		return id;
	}

	public final boolean isHighScore(final int score)
	{
		try
		{
			final int lowest = this.lowestFullRecord();
			// A score equal to the lowest does not enter a full table.
			return lowest == -1 || score > readScore(this.scores.getRecord(lowest));
		}
		catch (RecordStoreException ex)
		{
			return false;
		}
	}

	/**
	 * Adds name with the run's score and drops the lowest score past the table's size.
	 */
	public final void saveName(final String name)
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(bytes);
			dataOutputStream.writeUTF(name);
			dataOutputStream.writeInt(this.canvas.score);
			this.scores.addRecord(bytes.toByteArray(), 0, bytes.size());
			// Adding before deleting keeps at most TABLE_SIZE rows; the new record itself is
			// dropped if it is the lowest.
			if (this.scores.getNumRecords() > TABLE_SIZE)
			{
				this.scores.deleteRecord(this.lowestFullRecord());
			}
			// The old enumeration does not see the change.
			this.scoreRecords = this.scores.enumerateRecords(null, this, false);
		}
		catch (IOException ex) {}
		catch (RecordStoreException ex) {}
	}

	/**
	 * Stores the running game in the order SkyCanvas.loadSavedStage reads it, replacing any earlier
	 * save.
	 */
	public final void saveState()
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(bytes);
			// Order and widths must match the reader in SkyCanvas.loadSavedStage; writeByte and
			// writeShort keep only the low 8 or 16 bits.
			dataOutputStream.writeShort(this.canvas.level);
			dataOutputStream.writeInt(this.canvas.score);
			dataOutputStream.writeInt(this.canvas.itemSpeed);
			dataOutputStream.writeInt(this.canvas.spawnInterval);
			dataOutputStream.writeShort(this.canvas.lives);
			dataOutputStream.writeByte(this.canvas.targetCount);
			dataOutputStream.writeByte(this.canvas.chainsLeft);
			dataOutputStream.writeByte(this.canvas.leftSpawnRate);
			dataOutputStream.writeByte(this.canvas.rightSpawnRate);
			dataOutputStream.writeByte(this.canvas.stageMajor);
			dataOutputStream.writeByte(this.canvas.stageMinor);
			dataOutputStream.writeShort(this.canvas.maxLives);
			dataOutputStream.writeInt(this.canvas.targets.size());
			for (int i = 0; i < this.canvas.targets.size(); ++i)
			{
				dataOutputStream.writeInt(((Enemy) this.canvas.targets.elementAt(i)).posX);
				dataOutputStream.writeInt(((Enemy) this.canvas.targets.elementAt(i)).posY);
			}
			// The old save goes only after the new bytes are built, so an IOException above leaves
			// it in place.
			final RecordEnumeration old = this.stage.enumerateRecords(null, null, false);
			while (old.hasNextElement())
			{
				this.stage.deleteRecord(old.nextRecordId());
			}
			old.destroy();
			this.stage.addRecord(bytes.toByteArray(), 0, bytes.size());
			this.stageRecords = this.stage.enumerateRecords(null, null, false);
		}
		catch (IOException ex) {}
		catch (RecordStoreException ex) {}
	}
}
