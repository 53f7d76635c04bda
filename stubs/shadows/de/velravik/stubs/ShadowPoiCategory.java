// Stand-in for the native engine's POI categories (libmaptripApi) in maptripapi.PoiCategory.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.enums.ApiError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The POI categories and POIs of the map data set (mapset/data/poi/pois.txt in the data
 * directory): a top level category holding the categories the file names (with icon file, id
 * column and details page), each POI a waypoint state of one of them, with its id under its
 * category's id column when the file gives one. Read when first asked for after the engine's
 * start. Keeps which categories the map shows, the last one shown being the currently visible one.
 */
@Implements(value = PoiCategory.class, isInAndroidSdk = false)
public class ShadowPoiCategory {

	/** The POI list, relative to the data directory. */
	static final String POIS = "mapset/data/poi/pois.txt";

	/** A category: its type id, name, icon file, id column, details page and sub categories. */
	static final class Category {
		final String typeId, name;
		String iconPath = "", idColumn = "", htmlUrl = "";
		final List<Category> children = new ArrayList<Category>();
		/** Distance for POI warnings (see {@link LivePois}), -1 for none. */
		int warningDistance = -1;

		Category(String typeId, String name) {
			this.typeId = typeId;
			this.name = name;
		}

		boolean contains(Category other) {
			if (other == this)
				return true;
			for (Category child : children)
				if (child.contains(other))
					return true;
			return false;
		}
	}

	private static Category root;
	private static final List<ShadowWaypoint.State> pois = new ArrayList<ShadowWaypoint.State>();
	/** The categories whose POIs the map shows, the one shown last first. */
	private static final List<Category> shown = new ArrayList<Category>();

	@RealObject
	private PoiCategory realCategory;

	private static synchronized Category root() {
		if (root != null)
			return root;
		File file = ShadowApi.dataFile(POIS);
		if (file == null || !file.isFile())
			return null; // no map data (yet)
		Category top = new Category("", "POI");
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(";", -1);
				if (line.startsWith("C;") && f.length >= 3)
					top.children.add(category(f, file.getParentFile()));
				else if (line.startsWith("P;") && f.length >= 9)
					pois.add(poi(top.children, f));
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
		return root = top;
	}

	/** A category of a POI list: "C;type id;name[;icon file (relative to the list);id column;html url]". */
	static Category category(String[] f, File directory) {
		Category category = new Category(f[1], f[2]);
		if (f.length > 3 && !f[3].isEmpty())
			category.iconPath = new File(directory, f[3]).getPath();
		category.idColumn = f.length > 4 ? f[4] : "";
		category.htmlUrl = f.length > 5 ? f[5] : "";
		return category;
	}

	/**
	 * A POI of a POI list: "P;type id of its category;name;street;house number;postcode;city;
	 * latitude;longitude[;phone[;id]]".
	 */
	static ShadowWaypoint.State poi(List<Category> categories, String[] f) {
		ShadowWaypoint.State poi = new ShadowWaypoint.State();
		for (Category category : categories)
			if (category.typeId.equals(f[1]))
				poi.poiCategory = category;
		poi.text.put("name", f[2]);
		poi.text.put("street", f[3]);
		poi.text.put("houseNo", f[4]);
		poi.text.put("zip", f[5]);
		poi.text.put("city", f[6]);
		poi.position = ShadowProjection.WGS84ToInternalCoordinates(
				Position.createWGS84Position(Double.parseDouble(f[7]), Double.parseDouble(f[8])));
		if (f.length > 9 && !f[9].isEmpty())
			poi.userAttributes.put("TELNUMBER", f[9]);
		if (f.length > 10 && !f[10].isEmpty() && poi.poiCategory != null)
			poi.userAttributes.put(((Category) poi.poiCategory).idColumn, f[10]);
		return poi;
	}

	/** The POIs of the data set (their stored states). */
	static synchronized List<ShadowWaypoint.State> pois() {
		root();
		return pois;
	}

	/** A Java PoiCategory for a new handle to category, built as the engine builds it. */
	static PoiCategory wrap(Category category) {
		return category == null ? null
				: ReflectionHelpers.callConstructor(PoiCategory.class, ClassParameter.from(int.class, HandleTable.add(category)));
	}

	private Category category() {
		Category category = HandleTable.of(realCategory, Category.class);
		return category == null ? new Category("", "") : category;
	}

	@Implementation
	protected static PoiCategory getToplevelCategory() {
		return wrap(root());
	}

	@Implementation
	protected String getName() {
		return category().name;
	}

	@Implementation
	protected String getTypeIdStr() {
		return category().typeId;
	}

	@Implementation
	protected String getIconPath() {
		return category().iconPath;
	}

	@Implementation
	protected String getIdColumn() {
		return category().idColumn;
	}

	@Implementation
	protected String getHtmlUrl() {
		return category().htmlUrl;
	}

	/** The map shows or hides the category's POIs (Mapviewer.showPoisOfCategory / hidePoisOfCategory). */
	static ApiError show(PoiCategory poiCategory, boolean show) {
		Category category = HandleTable.of(poiCategory, Category.class);
		if (category == null)
			return ApiError.INVALID_OBJECT;
		synchronized (ShadowPoiCategory.class) {
			shown.remove(category);
			if (show)
				shown.add(0, category);
		}
		return ApiError.OK;
	}

	static synchronized boolean isShown(PoiCategory poiCategory) {
		return shown.contains(HandleTable.of(poiCategory, Category.class));
	}

	/** The category the map showed last of those it shows, null for none. */
	@Implementation
	protected static synchronized PoiCategory getCurrentlyVisibleCategory() {
		return shown.isEmpty() ? null : wrap(shown.get(0));
	}

	@Implementation
	protected boolean hasSubCategories() {
		return !subCategories().isEmpty();
	}

	@Implementation
	protected Iterable<PoiCategory> getSubCategories() {
		return new IteratorImpl<PoiCategory>(HandleTable.iterator(subCategories()), PoiCategory.class);
	}

	/** The children; the top level also holds the categories of the available live sources. */
	private List<Category> subCategories() {
		List<Category> sub = new ArrayList<Category>(category().children);
		if (category() == root)
			sub.addAll(ShadowPoiSource.availableCategories());
		return sub;
	}

	@Implementation
	protected int getWarningDistanceNative() {
		synchronized (HandleTable.class) {
			return category().warningDistance;
		}
	}

	@Implementation
	protected void setWarningDistanceNative(int distance) {
		synchronized (HandleTable.class) {
			category().warningDistance = distance;
		}
	}

	@Resetter
	public static synchronized void reset() {
		root = null;
		pois.clear();
		shown.clear();
	}
}
