/*
 * Base class for the REST services. It keeps the repository handed up by each subclass and
 * forwards login, API token, SSN token, heartbeat, admin and feature checks to it, so every
 * service answers these checks the same way.
 */
package se.dravavia.dm80.rest.services;

import java.util.Optional;

import se.dravavia.dm80.rest.repositories.SuperRepository;
import se.dravavia.dm80.rest.tes.models.PersonInfo;

public class SuperService {
	private final SuperRepository superRepository;

	public SuperService(SuperRepository superRepository) {
		this.superRepository = superRepository;
	}

	public boolean isUserLoggedIn(String authToken) {
		return superRepository.isAuthenticated(authToken);
	}

	public boolean restApiTokenExists(String authToken) {
		return superRepository.isExternalApiTokenValid(authToken);
	}

	public Optional<PersonInfo> findPersonInfoBySsnToken(String authToken) {
		return superRepository.findPersonInfoBySsnToken(authToken);
	}

	public boolean isSsnUserLoggedIn(String authToken) {
		return superRepository.ssnTokenExists(authToken);
	}

	public void updateHeartBeatStatus(String authToken) {
		superRepository.updateHeartBeatTime(authToken);
	}

	public boolean isAdmin(String authToken) {
		return superRepository.isAdmin(authToken);
	}

	/**
	 * A case-sensitive lookup of the exact name "LoadAllColleagues" in the repository's enabled
	 * features.
	 */
	public boolean hasGetAllColleagueFeature() {
		return superRepository.getEnabledFeatures().contains("LoadAllColleagues");
	}
}
