/*
 * Supplies controller state snapshots through read and a readable description of its source.
 */
package orsc.pad;

public interface PadSource {

    PadState read();

    String describe();
}
