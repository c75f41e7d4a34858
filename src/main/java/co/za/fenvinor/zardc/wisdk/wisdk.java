package co.za.fenvinor.zardc.wisdk;

/**
 * Declares no members.
 */
public class wisdk {
}
