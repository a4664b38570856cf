/*
 * Records a start and end position with an error flag and optional error text, and converts lists
 * of such records to and from Java serialization bytes. serialize writes an element count followed
 * by each record into an in-memory buffer and returns a stream over those bytes; deserialize reads
 * the count and then that many records back in the same order.
 */
package jetbrains.charisma.teamcity.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class CommandExecutionInfo implements Externalizable {
  private String errorText;
  private int myStart;
  private int myEnd;
  private boolean myIsError;

  /**
   * Public no-argument constructor required by Externalizable; readExternal fills the fields
   * afterwards.
   */
  public CommandExecutionInfo() {

  }

  public CommandExecutionInfo(int start, int end) {
    setStart(start);
    setEnd(end);
  }

  /**
   * Sets the error flag even when the text is null, and because setIsError is private, nothing
   * outside can clear the flag again.
   */
  public void setErrorText(String errorText) {
    setIsError(true);
    this.errorText = errorText;
  }

  public String getErrorText() {
    return errorText;
  }

  /**
   * Fields are read in exactly the order writeExternal writes them (start, end, flag, text);
   * changing one method without the other corrupts stored data.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    setStart(in.readInt());
    setEnd(in.readInt());
    setIsError(in.readBoolean());
    errorText = (String) in.readObject();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(getStart());
    out.writeInt(getEnd());
    out.writeBoolean(getIsError());
    out.writeObject(errorText);
  }

  public int getStart() {
    return myStart;
  }

  private void setStart(int value) {
    myStart = value;
  }

  public int getEnd() {
    return myEnd;
  }

  private void setEnd(int value) {
    myEnd = value;
  }

  public boolean getIsError() {
    return myIsError;
  }

  private void setIsError(boolean value) {
    myIsError = value;
  }

  public static Iterable<CommandExecutionInfo> deserialize(InputStream inputStream) throws IOException {
    // The constructor reads the serialization stream header, so the input must come from an
    // ObjectOutputStream such as the one serialize produces.
    ObjectInputStream in = new ObjectInputStream(inputStream);
    List<CommandExecutionInfo> ret;
    try {
      int size = in.readInt();
      ret = ListSequence.fromList(new ArrayList<CommandExecutionInfo>(size));
      for (int count = 0; count < size; count++) {
        ListSequence.fromList(ret).addElement((CommandExecutionInfo) in.readObject());
      }
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } finally {
      // Closing the object stream also closes the caller's stream.
      in.close();
    }
    return ret;
  }

  public static InputStream serialize(Iterable<CommandExecutionInfo> commandExecutionInfos) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    // The iterable is walked twice, once to count and once to write, so it must yield the same
    // elements both times; for two records the stream holds the int 2 and then two objects.
    out.writeInt(Sequence.fromIterable(commandExecutionInfos).count());
    for (CommandExecutionInfo info : Sequence.fromIterable(commandExecutionInfos)) {
      out.writeObject(info);
    }
    out.flush();
    out.close();
    return new ByteArrayInputStream(bytes.toByteArray());
  }
}
