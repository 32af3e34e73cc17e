package app.contract;

/**
 * Mapper already extends Property, so this adds no members of its own.
 */
public interface Combined extends Mapper, Property {}
