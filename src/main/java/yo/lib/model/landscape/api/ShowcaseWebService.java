/*
 * Declares the Retrofit GET showcase endpoints; the four overloads differ only in the query
 * parameters they append, and Java picks one by argument types (int, none, boolean, two ints).
 */
package yo.lib.model.landscape.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

public interface ShowcaseWebService {
	@GET("showcase")
	Call<ServerShowcaseInfo> getShowcase(@Query("groupId") int groupId);

	@GET("showcase")
	Call<ServerShowcaseInfo> getShowcase();

	@GET("showcase")
	Call<ServerShowcaseInfo> getShowcase(@Query("version_only") boolean versionOnly);

	@GET("showcase")
	Call<ServerShowcaseInfo> getShowcase(@Query("from") int fromVersion, @Query("to") int toVersion);
}
