package app.traffic;

/**
 * Data source interface that LegacyDataSource extends.
 */
public interface DataSource {
}
