package app.traffic;

/**
 * Item returned by LegacyDataSource.getSource().
 */
public class SourceItem {
}
