/*
 * Deprecated data source contract that also exposes its SourceItem.
 */
package app.traffic;

@Deprecated
public interface LegacyDataSource extends DataSource {

	public SourceItem getSource();

}
