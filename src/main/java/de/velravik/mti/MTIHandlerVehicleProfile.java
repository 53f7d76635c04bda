/*
 * Serves the vehicle profile commands that MTIReceiver routes here by their "VehicleProfile."
 * prefix, choosing a branch by the method part of the command id. Each branch reads its parameters
 * from the incoming MTIJsonData and builds a fresh MTIJsonData reply. The reply's command id names
 * the matching VehicleProfileListener result, and its request id echoes the caller's. The reply is
 * sent through MTI.Instance().sendToListener. Index-based calls rebuild the filtered profile list
 * from VehicleProfileHelper on every call, so an index only means something against the list as it
 * stands at that moment. The two extended-attribute calls share one truck profile name, and any
 * other method is passed on to MTI.Instance().handleByApi.
 */
package de.velravik.mti;

import android.content.Context;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.VehicleLoadType;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.VehicleProfileHelper;
import de.velravik.maptrip.enums.VehicleTypeApp;
import de.velravik.settings.truckprofiles.TruckProfile;
import de.velravik.settings.truckprofiles.TruckProfileMTI;
import de.velravik.settings.truckprofiles.TruckProfileMgr;

import java.util.List;

public class MTIHandlerVehicleProfile {
	
	/**
	 * Handle the specified command and send the result to the listener
	 *
	 * @param    mtiCommand	the command data.
	*/	
	public static void handleCommand(MTIJsonData mtiCommand, Context context) {
		// Shared name: activateExtendedVehicleAttributes looks up by this same name the truck
		// profile that setExtendedVehicleAttributes builds.
		String profileName = "External";
		
		// Method part after the first dot, e.g. "VehicleProfile.getVehicleProfile" gives
		// "getVehicleProfile"; every branch below compares against that.
		String methodId = mtiCommand.getMethodId();
		if (methodId.equals("getVehicleProfilesCount")) {			
			MTIJsonData result = new MTIJsonData();
			result.setCommandId("VehicleProfileListener.getVehicleProfilesCountResult");
			// Echoing the request id lets the caller match this reply to the request that caused
			// it.
			result.setRequestId(mtiCommand.getRequestId());
			
			@SuppressWarnings("unused")
			boolean onboard = true;
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD)
				onboard = false;
						
			VehicleProfileHelper vhpHelper = new VehicleProfileHelper(MaptripApplication.getAppVersion());
			// The count is the size of the same filtered list that getVehicleProfile and
			// activateVehicleProfile index into, so a client can use indexes 0 to count minus one.
			List<VehicleTypeApp> profilesList = vhpHelper.getFilteredVehicleProfiles();
			result.addParam("numberOfAvailableProfiles", profilesList.size());	// numberOfAvailableProfiles: integer >= 0
			
			result.setReturnCode(ApiError.OK.getIntVal());
			MTI.Instance().sendToListener(result);			
		}
		else if (methodId.equals("getVehicleProfile")) {
			int index = mtiCommand.getIntParam("index");		// index: integer within range of number of available profiles

			MTIJsonData result = new MTIJsonData();
			result.setCommandId("VehicleProfileListener.getVehicleProfileResult");
			result.setRequestId(mtiCommand.getRequestId());
			
			@SuppressWarnings("unused")
			boolean onboard = true;
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD)
				onboard = false;
						
			VehicleProfileHelper vhpHelper = new VehicleProfileHelper(MaptripApplication.getAppVersion());
			List<VehicleTypeApp> profilesList = vhpHelper.getFilteredVehicleProfiles();
			
			// Guards both ends: with three profiles only 0, 1 and 2 pass, while 3 or -1 get
			// INVALID_INDEX and a reply that carries no profile fields.
			if (index < profilesList.size() && index >= 0) {				
				VehicleTypeApp vhp = profilesList.get(index);
			
				// The profile name comes from vhp itself, while type, load and dimensions are read
				// from its API vehicle profile.
				de.velravik.android.maptripapi.VehicleProfile apiVhp = vhp.getApiVhp();
				
				result.addParam("profileName", vhp.getProfile());													// profileName: string
				result.addParam("vehicleType", apiVhp.getVehicleType().getIntVal());
				result.addParam("load", apiVhp.getVehicleLoading());									// load: bit coded integer (or of bits)
				
				result.addParam("totalWeightInKg", apiVhp.getVehicleTotalWeight());		// totalWeightInKg: double >= 0
				result.addParam("weightPerAxleInKg", apiVhp.getVehicleWeightPerAxle());	// weightPerAxleInKg: double >= 0
				result.addParam("totalLengthInMeters", apiVhp.getVehicleLength());			// totalLengthInMeters: double >= 0
				result.addParam("vehicleWidthInMeters", apiVhp.getVehicleWidth());
				result.addParam("vehicleHeightInMeters", apiVhp.getVehicleHeight());
				result.addParam("numberOfAxles", apiVhp.getVehicleNumAxles());							// numberOfAxles: integer >= 0
			
				result.setReturnCode(ApiError.OK.getIntVal());
			}
			else {
				result.setReturnCode(ApiError.INVALID_INDEX.getIntVal());				// invalid index!
			}
			MTI.Instance().sendToListener(result);
		}
		else if (methodId.equals("activateVehicleProfile")) {
			int index = mtiCommand.getIntParam("index");		// index: integer within range of number of available profiles

			MTIJsonData result = new MTIJsonData();			
			result.setCommandId("VehicleProfileListener.activateVehicleProfileResult");
			result.setRequestId(mtiCommand.getRequestId());
			
			@SuppressWarnings("unused")
			boolean onboard = true;
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD)
				onboard = false;
						
			VehicleProfileHelper vhpHelper = new VehicleProfileHelper(MaptripApplication.getAppVersion());
			List<VehicleTypeApp> profilesList = vhpHelper.getFilteredVehicleProfiles();
			
			if (index < profilesList.size() && index >= 0) {				
				VehicleTypeApp vhp = profilesList.get(index);
				
				// Any result other than OK from setAsActiveProfile is reported to the client as
				// SERVER_INTERNAL. The two ApiError types are separate enums, so only OK is
				// carried over directly.
				if (vhp.getApiVhp().setAsActiveProfile() == de.velravik.android.maptripapi.enums.ApiError.OK) {
					result.setReturnCode(ApiError.OK.getIntVal());
				}
				else {
					result.setReturnCode(ApiError.SERVER_INTERNAL.getIntVal());		// server internal error!
				}
			}
			else {
				result.setReturnCode(ApiError.INVALID_INDEX.getIntVal());				// invalid index!
			}
			MTI.Instance().sendToListener(result);			
		}
		else if (methodId.equals("activateExtendedVehicleAttributes")) {
			MTIJsonData result = new MTIJsonData();			
			// Replies NO_TRUCK_PROFILE_SET when getTruckProfile returns null for profileName.
			TruckProfile mtiProfile = TruckProfileMgr.Instance().getTruckProfile(profileName);
			if (mtiProfile != null) {
				// Clearing every selection first and then marking this profile leaves it as the
				// only selected one; the reverse order would clear it again. Its attributes are
				// then applied to whichever vehicle profile is active.
				TruckProfileMgr.Instance().unselectAll();
				mtiProfile.isSelected = true;
				TruckProfileMgr.Instance().setTruckAttributes(VehicleProfile.getActiveProfile());
				result.setReturnCode(ApiError.OK.getIntVal());
			}
			else {
				result.setReturnCode(ApiError.NO_TRUCK_PROFILE_SET.getIntVal());		// no truck profile set!
			}
			// Command and request ids are set after the return code here, which changes nothing
			// because the reply is only sent at the end.
			result.setCommandId("VehicleProfileListener.activateExtendedVehicleAttributesResult");
			result.setRequestId(mtiCommand.getRequestId());			
			MTI.Instance().sendToListener(result);			
		}
		else if (methodId.equals("setExtendedVehicleAttributes")) {
			int load = mtiCommand.getIntParam("load");		
			double totalWeightInKg = mtiCommand.getDoubleParam("totalWeightInKg");		
			double weightPerAxleInKg = mtiCommand.getDoubleParam("weightPerAxleInKg");			
			double totalLengthInMeters = mtiCommand.getDoubleParam("totalLengthInMeters");
			double vehicleWidthInMeters = mtiCommand.getDoubleParam("vehicleWidthInMeters");
			double vehicleHeightInMeters = mtiCommand.getDoubleParam("vehicleHeightInMeters");
			int numberOfAxles = mtiCommand.getIntParam("numberOfAxles");			
			
			// Each hazard flag is true when its VehicleLoadType bit is set in load. A load of 0
			// sets none, and several bits can be set at once.
			boolean hazardousLoad = ((VehicleLoadType.GENERAL_HAZARDOUS_LOAD.getIntVal() & load) > 0);
			boolean explosiveLoad = ((VehicleLoadType.EXPLOSIVE_LOAD.getIntVal() & load) > 0);
			boolean harmfulToWater = ((VehicleLoadType.HARMFUL_TO_WATER.getIntVal() & load) > 0);
			
			// Both weights arrive in kilograms and are divided by 1000 before being handed on, so
			// 12000 kg becomes 12.0 and 2500 kg per axle becomes 2.5. Lengths and the axle count
			// pass through unchanged.
			TruckProfile mtiTruck = 
					new TruckProfileMTI(profileName, hazardousLoad, explosiveLoad, harmfulToWater, 
							totalWeightInKg / 1000, weightPerAxleInKg / 1000, totalLengthInMeters, vehicleWidthInMeters, vehicleHeightInMeters, numberOfAxles);
			
			// The profile is stored first, and then its attributes are applied to the active
			// vehicle profile. The reply is OK in every case, because the result of neither call
			// is checked.
			TruckProfileMgr.Instance().addTruckProfile(mtiTruck, true);
			TruckProfileMgr.Instance().applyTruckAttributes(VehicleProfile.getActiveProfile(), mtiTruck);
			
			MTIJsonData result = new MTIJsonData();
			result.setCommandId("VehicleProfileListener.setExtendedVehicleAttributesResult");
			result.setRequestId(mtiCommand.getRequestId());
			
			result.setReturnCode(ApiError.OK.getIntVal());
			MTI.Instance().sendToListener(result);
		}
		else {
			// Any other VehicleProfile method is handed on unchanged to the general API path.
			MTI.Instance().handleByApi(mtiCommand);
		}
	}
	
	/**
	 * Handle the specified listener and create a MTIJsonData object
	 *
	 * @param    mtiCommand	the command data.
	 * @return   true if the main screen must be brought to the front, false otherwise.
	*/	
	public static boolean handleListener(MTIJsonData mtiCommand, Context context) {
		// Always returns false, so the main screen is never brought to the front for this group.
		return false;
	}		

}
