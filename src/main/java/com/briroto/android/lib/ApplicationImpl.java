/*
 * Holds the description of one external application that invites can be sent through: its identity
 * (id, name, icon), how to check for and install it (package, scheme, URI), and how to launch it
 * (mode, package, class, action, MIME type, flags, URIs and typed arguments). Instances are filled
 * through setters after construction and then read by the applications manager. The manager
 * matches an invite's subtype against getId and builds launch intents from the launch fields.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ApplicationImpl implements GApplicationPrivate {
	public ApplicationImpl() {
	}

	/**
	 * The invite carries this application's id as its subtype, plus its name. That subtype is how
	 * the manager finds this application again when the invite is sent.
	 */
	public GInvite createInvite() {
		return BrirotoFactory.createInvite(11, id, _name, null);
	}

	/**
	 * True only when a person-targeted launch URI is set. The manager prefers that URI, with the
	 * person id filled in, over the plain launch URI.
	 */
	public boolean canAddressPerson() {
		return !Helpers.isEmpty(launchUriDirect);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return _name;
	}

	public GImage getIcon() {
		return icon;
	}

	/**
	 * The subtype is stored as the id, so getId returns whatever was set here.
	 */
	public void setSubtype(String subtype) {
		this.id = subtype;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setIcon(GImage icon) {
		this.icon = icon;
	}

	public String getInstallPackage() {
		return installPackage;
	}

	public void setInstallPackage(String installPackage) {
		this.installPackage = installPackage;
	}

	public void setInstallScheme(String installScheme) {
		this.installScheme = installScheme;
	}

	public String getInstallScheme() {
		return installScheme;
	}

	public void setInstallUri(String installUri) {
		this.installUri = installUri;
	}

	public String getInstallUri() {
		return installUri;

	}

	public void setLaunchMode(String launchMode) {
		this.launchMode = launchMode;
	}

	public String getLaunchMode() {
		return launchMode;
	}

	public void setLaunchPackage(String launchPackage) {
		this.launchPackage = launchPackage;
	}

	public String getLaunchPackage() {
		return launchPackage;
	}

	public void setLaunchAction(String launchAction) {
		this.launchAction = launchAction;
	}

	public String getLaunchAction() {
		return launchAction;
	}

	public void setLaunchMimeType(String launchMimeType) {
		this.launchMimeType = launchMimeType;
	}

	public String getLaunchMimeType() {
		return launchMimeType;
	}

	public void setLaunchClassName(String className) {
		this.launchClassName = className;
	}

	public String getLaunchClassName() {
		return launchClassName;
	}

	public void setLaunchFlags(int flags) {
		this.launchFlags = flags;
	}

	public int getLaunchFlags() {
		return launchFlags;
	}

	public void setLaunchUri(String launchUri) {
		this.launchUri = launchUri;
	}

	public String getLaunchUri() {
		return launchUri;
	}

	public void setLaunchUriDirect(String launchUriDirect) {
		this.launchUriDirect = launchUriDirect;
	}

	public String getLaunchUriDirect() {
		return launchUriDirect;
	}

	/**
	 * Arguments are appended in call order and duplicates are kept. The manager turns them into
	 * intent extras in that same order.
	 */
	public void addLaunchArgument(int type, String name, String value) {
		launchArguments.addElement(new MethodArgumentImpl(type, name, value));
	}

	/**
	 * Returns the internal vector itself, so later additions are visible through the returned
	 * array.
	 */
	public GArray<GMethodArgument> getLaunchArguments() {
		return launchArguments;
	}

	public boolean isEqual(GCommon obj) {
		return false;
	}

	public void encode(GPrimitive map, int depth) {
	}

	public void decode(GPrimitive map) {
	}

	private GImage icon;
	private String _name;
	private String id;
	private String installPackage;
	private String installScheme;
	private String installUri;
	private String launchMode;
	private String launchPackage;
	private String launchAction;
	private String launchMimeType;
	private String launchClassName;
	private int launchFlags = 0;
	private String launchUri;
	private String launchUriDirect;
	private GVector<GMethodArgument> launchArguments = new GVector<GMethodArgument>();
}
