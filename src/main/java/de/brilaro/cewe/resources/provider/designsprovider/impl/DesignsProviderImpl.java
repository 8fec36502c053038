/*
 * Serves design definitions from a designs table over a single JDBC connection supplied by the
 * caller. The two lookup statements are prepared once in the constructor and then reused, and each
 * result row becomes a DesignDefinitionImpl, while inserts prepare a fresh statement on every
 * call. SQL failures during lookups are wrapped in EntityNotFoundException, which is thrown with
 * no throws clause and so must be unchecked.
 */
package de.brilaro.cewe.resources.provider.designsprovider.impl;

import de.brilaro.cewe.resources.EntityNotFoundException;
import de.brilaro.cewe.resources.provider.designsprovider.DesignsProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DesignsProviderImpl implements DesignsProvider {

	private Connection        mConnection;
	private PreparedStatement mSelectByArticleId;
	private PreparedStatement mSelectByDesignElementId;

	public DesignsProviderImpl(Connection connection) throws SQLException {
		mConnection = connection;
		mSelectByArticleId = mConnection.prepareStatement("SELECT * FROM designs WHERE article_id=?");
		mSelectByDesignElementId = mConnection.prepareStatement("SELECT * FROM designs WHERE design_element_id=?");
	}

	@Override
	public synchronized List<DesignDefinition> getDesignsForArticle(int articleId) {
		try {
			mSelectByArticleId.setInt(1, articleId);
			ResultSet resultSet = mSelectByArticleId.executeQuery();
			ArrayList<DesignDefinition> list = new ArrayList<>();
			while (resultSet.next()) {
				String designId = resultSet.getString("design_id");
				String subdir = resultSet.getString("subdir");
				int designElementId = resultSet.getInt("design_element_id");
				list.add(new DesignDefinitionImpl(subdir, designId, articleId, designElementId));
			}
			return list;
		} catch (SQLException e) {
			throw new EntityNotFoundException(e);
		}
	}

	@Override
	public synchronized List<DesignDefinition> getDesignsForDesignElementId(int designElementId) throws EntityNotFoundException {
		try {
			mSelectByDesignElementId.setInt(1, designElementId);
			ResultSet resultSet = mSelectByDesignElementId.executeQuery();
			ArrayList<DesignDefinition> list = new ArrayList<>();
			while (resultSet.next()) {
				String designId = resultSet.getString("design_id");
				String subdir = resultSet.getString("subdir");
				// Here the product comes from the row's article_id column, since the element id is
				// the search key.
				int article_id = resultSet.getInt("article_id");
				list.add(new DesignDefinitionImpl(subdir, designId, article_id, designElementId));
			}
			return list;
		} catch (SQLException e) {
			throw new EntityNotFoundException(e);
		}
	}

	@Override
	public void addDesignToDatabase(DesignDefinition designDefinition) throws Exception {

		PreparedStatement stmt = mConnection.prepareStatement("INSERT INTO designs (article_id,design_id,subdir,design_element_id) VALUES(?,?,?,?)");
		stmt.setInt(1, designDefinition.getSupportedProduct());
		stmt.setString(2, designDefinition.getDesignId());
		// Stores only the last path segment, so a DesignDefinitionImpl built with a one-segment
		// subdir such as summer writes summer, which is what the lookups read back from subdir.
		stmt.setString(3, designDefinition.getDesignPath().getSegment(designDefinition.getDesignPath().getSegmentCount() - 1));
		stmt.setInt(4, designDefinition.getDesignElementId());
		stmt.execute();
	}

}
