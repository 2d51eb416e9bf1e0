/*
 * The app's backend on this machine: Parse Server (the real one, from npm) on 127.0.0.1:1337 under
 * /parse, with the app's cloud functions (cloud/main.js) and a PostgreSQL + PostGIS database.
 *
 * Also served here, as a stand-in for the Google Places web API (which can't be reached from
 * here): GET /places/autocomplete/json?input=... and GET /places/details/json?reference=...,
 * answered from the small data file places.json.
 *
 * At start it creates the seed data the app assumes when it is missing: a system user, the lobby
 * group (id tyhlO1qDSS) and the system Segments. Started by start.sh.
 */
// Logs go to the console only (start.sh sends them to server.log), not to a logs folder.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const APP_ID = 'agAppId';
const MASTER_KEY = 'agMasterKey';
const SERVER_URL = 'http://127.0.0.1:1337/parse';
const LOBBY_ID = 'tyhlO1qDSS';

const SYSTEM_SEGMENTS = [
	{ segmentName: 'Do you have children?', answersArray: ['Yes', 'No'] },
	{ segmentName: 'How old are you?', answersArray: ['18-25', '26-35', '36-50', '51+'] },
	{ segmentName: 'Do you own a car?', answersArray: ['Yes', 'No'] },
	{ segmentName: 'What do you do on weekends?', answersArray: ['Sports', 'Travel', 'Family time', 'Going out'] },
	{ segmentName: 'Do you have a pet?', answersArray: ['Dog', 'Cat', 'Other', 'None'] },
];

const places = require('./places.json');

/** Places stand-in: autocomplete by a case-insensitive substring of the place name. */
function placesAutocomplete(req, res) {
	const input = String(req.query.input || '').trim().toLowerCase();
	const found = input ? places.filter(p => p.name.toLowerCase().includes(input)) : [];
	res.json({
		predictions: found.map(p => ({ description: p.name + ', ' + p.address, reference: p.reference })),
		status: found.length ? 'OK' : 'ZERO_RESULTS',
	});
}

/** Places stand-in: details of one place by its reference. */
function placesDetails(req, res) {
	const place = places.find(p => p.reference === req.query.reference);
	if (!place) {
		res.json({ status: 'NOT_FOUND' });
		return;
	}
	res.json({
		result: {
			geometry: { location: { lat: place.lat, lng: place.lng } },
			formatted_address: place.address,
		},
		status: 'OK',
	});
}

async function rest(method, route, body) {
	const response = await fetch(SERVER_URL + route, {
		method,
		headers: { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY, 'Content-Type': 'application/json' },
		body: body ? JSON.stringify(body) : undefined,
	});
	return { status: response.status, json: await response.json() };
}

/** Creates the system user, the lobby and the system Segments when they are missing. */
async function seed() {
	const M = { useMasterKey: true };
	let systemUser = await new Parse.Query(Parse.User).equalTo('username', 'ag-system').first(M);
	if (!systemUser) {
		systemUser = new Parse.User();
		systemUser.set({ username: 'ag-system', password: require('crypto').randomUUID(), isTemp: false, defaultUsername: 'ag' });
		await systemUser.save(null, M);
	}
	const lobby = await rest('GET', '/classes/Groups/' + LOBBY_ID);
	if (lobby.status === 404) {
		// REST, because only a create that names its objectId can give the lobby its fixed id.
		const created = await rest('POST', '/classes/Groups', {
			objectId: LOBBY_ID,
			groupName: 'Lobby',
			groupDescription: 'Everyone is here',
			lastMessage: '',
			numberOfUsers: 0,
			messagePerTime: 0,
			messageCount: 0,
			callMembers: false,
			privateChats: false,
			onlyAdults: false,
			shareInfo: false,
			onlyLocation: false,
			private: false,
			groupType: 0,
			segments: [],
			admins: [],
			groupCreator: { __type: 'Pointer', className: '_User', objectId: systemUser.id },
			ACL: { '*': { read: true } },
		});
		if (created.status !== 201) {
			throw new Error('lobby not created: ' + JSON.stringify(created.json));
		}
	}
	for (const segment of SYSTEM_SEGMENTS) {
		const existing = await new Parse.Query('Segments').equalTo('isSystemSegment', true)
			.equalTo('segmentName', segment.segmentName).first(M);
		if (!existing) {
			const acl = new Parse.ACL();
			acl.setPublicReadAccess(true);
			await new Parse.Object('Segments').save({ ...segment, isSystemSegment: true, isTempSegment: false, isValid: true, ACL: acl }, M);
		}
	}
	console.log('seed data ready');
}

async function main() {
	const server = new ParseServer({
		appId: APP_ID,
		clientKey: 'agClientKey',
		// the same key for REST calls by hand (X-Parse-REST-API-Key)
		restAPIKey: 'agClientKey',
		masterKey: MASTER_KEY,
		serverURL: SERVER_URL,
		databaseURI: 'postgres://ag:ag@127.0.0.1:5432/ag',
		cloud: path.join(__dirname, 'cloud/main.js'),
		// Cloud code reaches the server over HTTP: direct access failed for queries in cloud code.
		directAccess: false,
		// Only so that the seed can give the lobby its fixed id; saves without an id get a new one.
		allowCustomObjectId: true,
		// The app creates the Images and UserLocations classes itself.
		allowClientClassCreation: true,
		enableAnonymousUsers: true,
		// Members' _User rows are read with their UsersGroups rows (include "user"): public read, as the
		// app's backend had it.
		enforcePrivateUsers: false,
		// Pictures are uploaded by the signed-in (or still anonymous) user; stored under files/.
		filesAdapter: new FSFilesAdapter(),
		fileUpload: { enableForAnonymousUser: true, enableForAuthenticatedUser: true },
		// No push adapter: nothing can deliver pushes here. Cloud code catches the failed sends.
	});
	await server.start();

	const app = express();
	app.use('/parse', server.app);
	app.get('/places/autocomplete/json', placesAutocomplete);
	app.get('/places/details/json', placesDetails);
	app.listen(1337, '127.0.0.1', () => {
		console.log('Parse Server running at ' + SERVER_URL);
		seed().catch(error => console.error('seed failed', error));
	});
}

main().catch(error => {
	console.error(error);
	process.exit(1);
});
