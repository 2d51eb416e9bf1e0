/*
 * The app's cloud functions, written from their callers in the app (src/main/java).
 *
 * Errors are Parse.Errors whose message is a JSON string with a "code", because the app reads
 * new JSONObject(ex.getMessage()).getInt("code"); the codes are the ones the app checks.
 * Functions whose result the app ignores return nothing (the app gets null).
 *
 * Classes (beyond the ones the app reads itself):
 *   Groups: also segments [Segments], messageCount (for messagePerTime)
 *   UsersGroups: also isBanned, hasLeft (the row stays for the member's messages), blockedUsers
 *     [UsersGroups ids this member blocked]
 *   GroupMessages: also the targeting fields of a custom message (isUserInfo, toGender, ageRange,
 *     isLocation, homeOrCurrent, locationGeoPoint, isSegments, segmentsIdList, isPSegments,
 *     pSegmentsAnsweres)
 *   Notifications: also user (the recipient; the ACL lets only them read and write the row)
 *   SegmentsAnswers: user, group, segment, answerIndex [int]
 *   Invitations: phone, group, inviter, handled (invites to numbers with no user yet)
 *   Calls: the calls makeCall was asked for (the telephony service itself can't be had here)
 *   _Installation: also user (saveInstallation)
 *
 * Stand-in: the SMS gateway. Each SMS the server would send is appended to stubs/server/sms.log
 * as one JSON line {"to":..,"from":"+15555550100","text":..}.
 * Pushes go to the channels g_<groupId> (or to a user's installations); the server keeps a user's
 * installations on the channels of the groups they are in. There is no push adapter
 * here, so a failed send is only logged.
 */
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const LOBBY_ID = 'tyhlO1qDSS';
const SMS_FROM = '+15555550100';
const SMS_LOG = path.join(__dirname, '..', 'sms.log');
const M = { useMasterKey: true };
// distances in km: a targeted message's location filter, "in the group's location", and "nearby"
const TARGET_RADIUS_KM = 10;
const IN_LOCATION_KM = 2;
const NEARBY_KM = 10;

// ---------------------------------------------------------------- helpers

function fail(code, extra) {
	throw new Parse.Error(code, JSON.stringify({ code, ...extra }));
}

function userPointer(id) {
	return Parse.User.createWithoutData(id);
}

function pointer(className, id) {
	return Parse.Object.extend(className).createWithoutData(id);
}

function geoPoint(value) {
	return value instanceof Parse.GeoPoint ? value : new Parse.GeoPoint(Number(value.latitude), Number(value.longitude));
}

/** Public read; read and write for the given user ids. */
function aclFor(publicRead, userIds) {
	const acl = new Parse.ACL();
	acl.setPublicReadAccess(publicRead);
	for (const id of userIds) {
		acl.setReadAccess(id, true);
		acl.setWriteAccess(id, true);
	}
	return acl;
}

async function currentUser(request) {
	if (!request.user) {
		fail(141, { message: 'not signed in' });
	}
	return request.user.fetch(M);
}

async function getOrFail(className, id, includes = []) {
	const query = new Parse.Query(className);
	includes.forEach(key => query.include(key));
	try {
		return await query.get(String(id), M);
	} catch (error) {
		fail(141, { message: 'no ' + className + ' ' + id });
	}
}

function getGroup(id) {
	return getOrFail('Groups', id, ['parentGroup']);
}

/** UsersGroups rows of members; a member who leaves keeps the row (hasLeft), which their messages show. */
function memberRows() {
	return new Parse.Query('UsersGroups').notEqualTo('hasLeft', true);
}

/** The user's UsersGroups row in a group (banned ones included), or undefined. */
function memberRow(userId, groupId, includes = []) {
	const query = memberRows()
		.equalTo('user', userPointer(userId))
		.equalTo('group', pointer('Groups', groupId));
	includes.forEach(key => query.include(key));
	return query.first(M);
}

function isGroupAdmin(group, row, userId) {
	return !!(row && (row.get('isAdmin') || row.get('isCreator')))
		|| group.get('groupCreator').id === userId
		|| (group.get('admins') || []).some(admin => admin.id === userId);
}

/** The caller's row in a group where the caller is an admin or the creator; 150 otherwise. */
async function requireAdmin(user, groupId) {
	const group = await getGroup(groupId);
	const row = await memberRow(user.id, groupId);
	if (!row || row.get('isBanned') || !isGroupAdmin(group, row, user.id)) {
		fail(150, { message: 'must be admin', groupId });
	}
	return { group, row };
}

function defaultName(user) {
	const name = user.get('defaultUsername');
	return name && name !== '-1' ? name : 'User' + user.id.slice(-4);
}

function isInLocation(user, group) {
	const where = user.get('lastLocation');
	return !!(group.get('onlyLocation') && group.get('location') && where
		&& where.kilometersTo(group.get('location')) <= IN_LOCATION_KM);
}

/** Makes the user a member of the group; `fields` may set userName, iconIndex, isAdmin, isCreator. */
async function addMember(user, group, fields = {}) {
	const userName = fields.userName || defaultName(user);
	const row = new Parse.Object('UsersGroups');
	row.set({
		user: userPointer(user.id),
		group: pointer('Groups', group.id),
		userName,
		userNameLowerCase: userName.toLowerCase(),
		iconIndex: fields.iconIndex !== undefined ? fields.iconIndex : user.get('defaultIconIndex') || 0,
		isAdmin: !!fields.isAdmin,
		isCreator: !!fields.isCreator,
		isBanned: false,
		hasLeft: false,
		getNotifications: user.get('getNotifications') !== false,
		makeCall: user.get('makeCall') !== false,
		privateChat: user.get('privateChat') !== false,
		shareInfo: user.get('shareInfo') === false ? 1 : 0,
		hideLocation: !!user.get('hideLocationDefault'),
		isInGroupLocation: isInLocation(user, group),
		blockedUsers: [],
	});
	row.setACL(aclFor(true, [user.id]));
	await row.save(null, M);
	await setSubscribed(user.id, group.id, true);
	group.increment('numberOfUsers');
	if (row.get('isInGroupLocation')) {
		group.increment('numOfUsersInLocation');
	}
	await group.save(null, M);
	return row;
}

/** Every user has a row in the lobby. */
async function ensureLobbyMember(user) {
	if (!(await memberRow(user.id, LOBBY_ID))) {
		await addMember(user, await getGroup(LOBBY_ID));
	}
}

function reload(className, id, includes = []) {
	return getOrFail(className, id, includes);
}

function sendSms(to, text) {
	fs.appendFileSync(SMS_LOG, JSON.stringify({ to, from: SMS_FROM, text }) + '\n');
}

/** Sends a push to a channel name or to the installations of a list of user ids. Never fails. */
function push(target, custom) {
	const data = { data: { custom } };
	if (typeof target === 'string') {
		data.channels = [target];
	} else {
		data.where = new Parse.Query(Parse.Installation).containedIn('user', target.map(userPointer));
	}
	Parse.Push.send(data, M).catch(error => console.log('push ' + custom.type + ' not sent: ' + error.message));
}

/** Puts the user's installations on the group's push channel g_<groupId>, or takes them off it. */
async function setSubscribed(userId, groupId, subscribed) {
	const installations = await new Parse.Query(Parse.Installation).equalTo('user', userPointer(userId)).find(M);
	for (const installation of installations) {
		installation[subscribed ? 'addUnique' : 'remove']('channels', 'g_' + groupId);
		await installation.save(null, M);
	}
}

async function notify(userId, type, notificationText, relatedId) {
	const row = new Parse.Object('Notifications');
	row.set({ user: userPointer(userId), type, notificationText, relatedId, seen: false });
	row.setACL(aclFor(false, [userId]));
	await row.save(null, M);
}

/** A UsersGroups row whose group has been included and still exists. */
function hasGroup(row) {
	return !!(row.get('group') && row.get('group').get('groupName') !== undefined);
}

async function myRows(user, includes) {
	const query = memberRows()
		.equalTo('user', userPointer(user.id))
		.notEqualTo('isBanned', true)
		.limit(1000);
	includes.forEach(key => query.include(key));
	return (await query.find(M)).filter(hasGroup);
}

function digits(phone) {
	return String(phone || '').replace(/\D/g, '').replace(/^0+/, '');
}

/** An invited phone number matches a username (also with a missing country code). */
function samePhone(username, phone) {
	return phone.length >= 5 && (username === phone || (phone.length >= 7 && username.endsWith(phone)));
}

// ---------------------------------------------------------------- users

Parse.Cloud.define('createNewUser', async request => {
	const phone = String(request.params.phoneNumber || '').trim();
	if (!phone) {
		fail(141, { message: 'phone number is missing' });
	}
	// The SMS carries code*m followed by m as two digits; the app divides to get the code back.
	const code = crypto.randomInt(1000, 10000);
	const multiplier = crypto.randomInt(11, 100);
	let user = await new Parse.Query(Parse.User).equalTo('username', phone).first(M);
	if (!user) {
		user = new Parse.User();
		// The settings start on, as the app's settings screen shows them before the user changes them.
		user.set({ username: phone, isTemp: false, getNotifications: true, makeCall: true, privateChat: true, shareInfo: true, keepData: true });
	}
	user.setPassword(String(code));
	await user.save(null, M);
	await ensureLobbyMember(user);
	sendSms(phone, 'Your verification code is ' + code * multiplier + String(multiplier).padStart(2, '0'));
});

Parse.Cloud.define('varifyUser', async request => {
	const user = await new Parse.Query(Parse.User).equalTo('username', String(request.params.username)).first(M);
	if (!user) {
		fail(141, { message: 'no such user' });
	}
});

Parse.Cloud.define('destroyTempUser', async request => {
	const user = await currentUser(request);
	const temp = await getOrFail('_User', request.params.userId);
	const authData = temp.get('authData') || {};
	if (temp.id === user.id || !(temp.get('isTemp') === true || authData.anonymous)) {
		fail(141, { message: 'not a temporary user' });
	}
	await temp.destroy(M);
});

Parse.Cloud.define('saveInstallation', async request => {
	const user = await currentUser(request);
	const installation = await getOrFail('_Installation', request.params.installationId);
	installation.set('user', userPointer(user.id));
	await installation.save(null, M);
});

Parse.Cloud.define('getStats', async request => {
	const user = await currentUser(request);
	const numberOfUsers = await new Parse.Query(Parse.User).equalTo('isTemp', false)
		.notEqualTo('username', 'ag-system').count(M);
	const numberOfGroups = await new Parse.Query('Groups').notEqualTo('private', true).count(M);
	let numberOfGroupsNearby = 0;
	if (user.get('lastLocation')) {
		numberOfGroupsNearby = await new Parse.Query('Groups').notEqualTo('private', true)
			.withinKilometers('location', user.get('lastLocation'), NEARBY_KM, false).count(M);
	}
	return { numberOfUsers, numberOfGroups, numberOfGroupsNearby };
});

Parse.Cloud.define('getUserInfo', async request => {
	await currentUser(request);
	const row = await getOrFail('UsersGroups', request.params.theUserId, ['user']);
	const user = row.get('user');
	if (row.get('shareInfo') === 1 || user.get('shareInfo') === false) {
		fail(149, { username: row.get('userName') });
	}
	const segmentIds = user.get('segments') || [];
	const segments = segmentIds.length
		? await new Parse.Query('Segments').containedIn('objectId', segmentIds).find(M) : [];
	const privateSegments = await new Parse.Query('SegmentsAnswers')
		.equalTo('user', userPointer(user.id)).equalTo('group', row.get('group'))
		.include('segment').find(M);
	const result = { username: row.get('userName'), segments, gender: user.get('gender') || '', privateSegments };
	const birthDate = user.get('birthDate');
	if (birthDate) {
		result.age = Math.floor((Date.now() - birthDate.getTime()) / (365.25 * 24 * 3600 * 1000));
	} else if (user.get('age')) {
		result.age = user.get('age');
	}
	return result;
});

// ---------------------------------------------------------------- groups

Parse.Cloud.define('getSuggestedGroups', async request => {
	const user = await currentUser(request);
	const mine = new Set((await memberRows().equalTo('user', userPointer(user.id))
		.limit(1000).find(M)).map(row => row.get('group').id));
	// the open groups active most lately (a join or a message touches a group)
	const groups = await new Parse.Query('Groups').notEqualTo('private', true).notEqualTo('groupType', 1)
		.notEqualTo('objectId', LOBBY_ID).descending('updatedAt').limit(100).find(M);
	return groups.filter(group => !mine.has(group.id));
});

Parse.Cloud.define('getMyGroups', async request => {
	const user = await currentUser(request);
	await ensureLobbyMember(user);
	return (await myRows(user, ['group'])).filter(row => !row.get('group').get('private'));
});

Parse.Cloud.define('getMyPrivateGroups', async request => {
	const user = await currentUser(request);
	return (await myRows(user, ['group', 'group.parentGroup'])).filter(row => row.get('group').get('private'));
});

async function nameTaken(name) {
	const pattern = '^' + name.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + '$';
	return !!(await new Parse.Query('Groups').matches('groupName', pattern, 'i').notEqualTo('private', true).first(M));
}

Parse.Cloud.define('checkGroupName', async request => {
	const name = String(request.params.theGroupName || '').trim();
	return name.length > 0 && !(await nameTaken(name));
});

Parse.Cloud.define('createNewGroup', async request => {
	const user = await currentUser(request);
	const p = request.params;
	const name = String(p.groupName || '').trim();
	const groupType = p.groupType === 1 ? 1 : 0;
	if (!name) {
		fail(141, { message: 'group name is missing' });
	}
	if (groupType !== 1 && (await nameTaken(name))) {
		fail(148, { message: 'group name exists', groupName: name });
	}
	const segments = (p.segmentsIDs || []).map(id => pointer('Segments', id));
	for (const custom of p.customSegmentsList || []) {
		const segment = new Parse.Object('Segments');
		segment.set({
			segmentName: String(custom.segmentName),
			answersArray: (custom.answersArray || []).map(String),
			isTempSegment: !!custom.isTempSegment,
			isSystemSegment: false,
			isValid: true,
		});
		if (custom.isTempSegment && custom.endDate instanceof Date) {
			segment.set('endDate', new Date(custom.endDate.getTime()));
		}
		segment.setACL(aclFor(true, []));
		segments.push(await segment.save(null, M));
	}
	const group = new Parse.Object('Groups');
	group.set({
		groupName: name,
		groupDescription: String(p.groupDescription || ''),
		onlyAdults: !!p.onlyAdults,
		callMembers: !!p.callMembers,
		privateChats: !!p.privateChat,
		shareInfo: !!p.shareInfo,
		groupType,
		segments,
		private: false,
		onlyLocation: false,
		lastMessage: '',
		numberOfUsers: 0,
		numOfUsersInLocation: 0,
		messagePerTime: 0,
		messageCount: 0,
		admins: [userPointer(user.id)],
		groupCreator: userPointer(user.id),
	});
	if (p.onlyLocation && p.location) {
		group.set({ onlyLocation: true, location: geoPoint(p.location), locationString: String(p.locationString || '') });
	}
	group.setACL(aclFor(true, [user.id]));
	await group.save(null, M);
	const row = await addMember(user, group, { isAdmin: true, isCreator: true });
	return { theGroup: await getGroup(group.id), theUserGroup: await reload('UsersGroups', row.id) };
});

Parse.Cloud.define('joinGroup', async request => {
	const user = await currentUser(request);
	const group = await getGroup(request.params.groupID);
	const info = { groupId: group.id, groupName: group.get('groupName') };
	if (group.get('private')) {
		fail(141, { message: 'private groups are joined by invitation only', ...info });
	}
	const existing = await memberRow(user.id, group.id);
	if (existing && existing.get('isBanned')) {
		fail(142, info);
	}
	if (existing) {
		fail(143, info);
	}
	const row = await addMember(user, group);
	return { theUserGroup: await reload('UsersGroups', row.id), theGroup: await getGroup(group.id) };
});

Parse.Cloud.define('createNewPrivateGroup', async request => {
	const user = await currentUser(request);
	const p = request.params;
	const parent = await getGroup(p.theGroup);
	const myRow = await memberRow(user.id, parent.id);
	if (!myRow || myRow.get('isBanned')) {
		fail(141, { message: 'not a member of the group' });
	}
	const asked = p.theUsers || [];
	const candidates = asked.length
		? await memberRows().containedIn('objectId', asked).include('user').find(M) : [];
	// Those who take private chats, are in the same group, and did not block the caller.
	const others = candidates.filter(row => row.get('group').id === parent.id && !row.get('isBanned')
		&& row.get('user').id !== user.id && row.get('privateChat') !== false
		&& row.get('user').get('privateChat') !== false && !(row.get('blockedUsers') || []).includes(myRow.id));
	if (!others.length) {
		fail(152, { message: 'no users joined' });
	}
	const memberIds = [user.id, ...others.map(row => row.get('user').id)];
	const group = new Parse.Object('Groups');
	group.set({
		groupName: String(p.theName || ''),
		groupDescription: '',
		private: true,
		parentGroup: pointer('Groups', parent.id),
		onlyAdults: false,
		callMembers: !!parent.get('callMembers'),
		privateChats: false,
		shareInfo: !!parent.get('shareInfo'),
		onlyLocation: false,
		groupType: 0,
		segments: [],
		lastMessage: '',
		numberOfUsers: 0,
		messagePerTime: 0,
		messageCount: 0,
		admins: [],
		groupCreator: userPointer(user.id),
	});
	group.setACL(aclFor(true, memberIds));
	await group.save(null, M);
	// Members keep the name and icon they have in the parent group.
	const row = await addMember(user, group, { isCreator: true, userName: myRow.get('userName'), iconIndex: myRow.get('iconIndex') });
	for (const other of others) {
		await addMember(other.get('user'), group, { userName: other.get('userName'), iconIndex: other.get('iconIndex') });
	}
	return {
		theUserGroup: await reload('UsersGroups', row.id),
		theGroup: await getGroup(group.id),
		joinedCount: others.length,
		allJoined: others.length === asked.length,
	};
});

/** The user leaves the group; a leaving creator hands the group to an admin or the oldest member. */
async function leaveGroup(user, group) {
	const row = await memberRow(user.id, group.id);
	if (!row || row.get('isBanned')) {
		return;
	}
	row.set({ hasLeft: true, isAdmin: false, isCreator: false });
	await row.save(null, M);
	await setSubscribed(user.id, group.id, false);
	group.increment('numberOfUsers', -1);
	if (row.get('isInGroupLocation')) {
		group.increment('numOfUsersInLocation', -1);
	}
	group.set('admins', (group.get('admins') || []).filter(admin => admin.id !== user.id));
	if (group.get('groupCreator').id === user.id) {
		const rows = await memberRows().equalTo('group', pointer('Groups', group.id))
			.equalTo('isBanned', false).ascending('createdAt').limit(1000).find(M);
		const heir = rows.find(other => other.get('isAdmin')) || rows[0];
		if (heir) {
			const heirId = heir.get('user').id;
			heir.set({ isCreator: true, isAdmin: true });
			await heir.save(null, M);
			group.set('groupCreator', userPointer(heirId));
			if (!group.get('admins').some(admin => admin.id === heirId)) {
				group.set('admins', [...group.get('admins'), userPointer(heirId)]);
			}
			const acl = group.getACL();
			acl.setWriteAccess(heirId, true);
			group.setACL(acl);
			await notify(heirId, '05_NEW_CREATOR', 'You are now the creator of ' + group.get('groupName'), group.id);
			push([heirId], { type: 105 });
		}
	}
	await group.save(null, M);
}

Parse.Cloud.define('unsubscribeFromGroup', async request => {
	const user = await currentUser(request);
	if (request.params.groupID === LOBBY_ID) {
		fail(144, { message: "can't leave the lobby" });
	}
	await leaveGroup(user, await getGroup(request.params.groupID));
});

Parse.Cloud.define('unsubscribeFromGroupAndPrivateGroups', async request => {
	const user = await currentUser(request);
	const groupId = request.params.groupID;
	if (groupId === LOBBY_ID) {
		fail(144, { message: "can't leave the lobby" });
	}
	await leaveGroup(user, await getGroup(groupId));
	for (const row of await myRows(user, ['group'])) {
		const group = row.get('group');
		if (group.get('private') && group.get('parentGroup') && group.get('parentGroup').id === groupId) {
			await leaveGroup(user, group);
		}
	}
});

Parse.Cloud.define('searchForGroups', async request => {
	const user = await currentUser(request);
	const p = request.params;
	const query = new Parse.Query('Groups').notEqualTo('private', true).notEqualTo('groupType', 1);
	if (p.searchLocation) {
		query.withinKilometers('location', new Parse.GeoPoint(Number(p.theLocationLat), Number(p.theLocationLong)), 50, false);
	}
	let searched = query;
	if (p.searchWords) {
		// the words anywhere in the name or the description, whatever their case
		const words = String(p.theOpenText || '').replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
		searched = Parse.Query.and(query, Parse.Query.or(new Parse.Query('Groups').matches('groupName', words, 'i'),
			new Parse.Query('Groups').matches('groupDescription', words, 'i')));
	}
	let groups = await searched.descending('updatedAt').limit(200).find(M);
	if (p.searchSegments) {
		const wanted = p.segmentsIdList || [];
		groups = groups.filter(group => (group.get('segments') || []).some(segment => wanted.includes(segment.id)));
	}
	const mine = new Set((await myRows(user, ['group'])).map(row => row.get('group').id));
	return { allGroups: groups.filter(group => !mine.has(group.id)), myGroups: groups.filter(group => mine.has(group.id)) };
});

Parse.Cloud.define('searchGroupsInLocation', async request => {
	await currentUser(request);
	const p = request.params;
	const here = new Parse.GeoPoint(Number(p.lat), Number(p.long));
	return new Parse.Query('Groups').equalTo('onlyLocation', true).notEqualTo('private', true)
		.withinKilometers('location', here, Number(p.radius) || NEARBY_KM).limit(100).find(M);
});

Parse.Cloud.define('inviteUsersToGroup', async request => {
	const user = await currentUser(request);
	const group = await getGroup(request.params.theGroup);
	const myRow = await memberRow(user.id, group.id);
	const inviterName = myRow ? myRow.get('userName') : defaultName(user);
	const text = inviterName + ' invited you to join ' + group.get('groupName');
	for (const phone of (request.params.phoneList || []).map(digits)) {
		if (phone.length < 5) {
			continue;
		}
		const invited = (await new Parse.Query(Parse.User).endsWith('username', phone).find(M))
			.find(other => samePhone(other.get('username'), phone));
		if (!invited) {
			const invitation = new Parse.Object('Invitations');
			invitation.set({ phone, group: pointer('Groups', group.id), inviter: userPointer(user.id), handled: false });
			invitation.setACL(new Parse.ACL());
			await invitation.save(null, M);
		} else if (invited.id !== user.id && !(await memberRow(invited.id, group.id))) {
			await notify(invited.id, '06_GROUP_INVITE', text, group.id);
			push([invited.id], { type: 106, notificationType: '06_GROUP_INVITE', messageText: text, groupId: group.id, groupName: group.get('groupName') });
		}
	}
});

Parse.Cloud.define('handleAllPendingInvitations', async request => {
	const user = await currentUser(request);
	const invitations = await new Parse.Query('Invitations').equalTo('handled', false)
		.include('group').include('inviter').limit(1000).find(M);
	let notified = false;
	for (const invitation of invitations.filter(row => samePhone(user.get('username'), row.get('phone')))) {
		const group = invitation.get('group');
		if (!(await memberRow(user.id, group.id))) {
			const inviterRow = await memberRow(invitation.get('inviter').id, group.id);
			const inviterName = inviterRow ? inviterRow.get('userName') : defaultName(invitation.get('inviter'));
			await notify(user.id, '06_GROUP_INVITE', inviterName + ' invited you to join ' + group.get('groupName'), group.id);
			notified = true;
		}
		invitation.set('handled', true);
		await invitation.save(null, M);
	}
	return notified;
});

// ---------------------------------------------------------------- group administration

Parse.Cloud.define('isAdmin', async request => {
	const user = await currentUser(request);
	const row = await memberRow(user.id, request.params.groupId, ['group', 'group.parentGroup']);
	if (!row || row.get('isBanned')) {
		fail(141, { message: 'not a member of the group' });
	}
	return { isAdmin: isGroupAdmin(row.get('group'), row, user.id), userGroupObject: row };
});

/** Rows shown as member rows, which read their included user. */
function bannedRows(groupId) {
	return memberRows().equalTo('group', pointer('Groups', groupId))
		.equalTo('isBanned', true).include('user').limit(1000).find(M);
}

Parse.Cloud.define('getBannedUsersForGroup', async request => {
	const user = await currentUser(request);
	await requireAdmin(user, request.params.groupId);
	return bannedRows(request.params.groupId);
});

Parse.Cloud.define('banFromGroup', async request => {
	const user = await currentUser(request);
	const ids = request.params.userToBan || [];
	const rows = ids.length ? await memberRows().containedIn('objectId', ids).find(M) : [];
	for (const row of rows) {
		const { group } = await requireAdmin(user, row.get('group').id);
		const bannedId = row.get('user').id;
		if (row.get('isBanned') || bannedId === user.id || group.get('groupCreator').id === bannedId) {
			continue;
		}
		row.set({ isBanned: true, isAdmin: false });
		await row.save(null, M);
		await setSubscribed(bannedId, group.id, false);
		group.increment('numberOfUsers', -1);
		group.set('admins', (group.get('admins') || []).filter(admin => admin.id !== bannedId));
		await group.save(null, M);
		await notify(bannedId, '02_BANNED_FROM_GROUP', 'You were banned from ' + group.get('groupName'), group.id);
		push([bannedId], { type: 104, groupId: group.id });
	}
});

Parse.Cloud.define('unBanFromGroup', async request => {
	const user = await currentUser(request);
	const { group } = await requireAdmin(user, request.params.groupId);
	const ids = request.params.usersId || [];
	for (const row of (await bannedRows(group.id)).filter(banned => ids.includes(banned.id))) {
		row.set('isBanned', false);
		await row.save(null, M);
		await setSubscribed(row.get('user').id, group.id, true);
		group.increment('numberOfUsers');
		await group.save(null, M);
		await notify(row.get('user').id, '03_UNBANNED_FROM_GROUP', 'You can take part in ' + group.get('groupName') + ' again', group.id);
		push([row.get('user').id], { type: 105 });
	}
	return bannedRows(group.id);
});

/** The caller's own row in a group, for the members the caller blocks there. */
async function myRowOrFail(user, groupId) {
	const row = await memberRow(user.id, groupId);
	if (!row || row.get('isBanned')) {
		fail(141, { message: 'not a member of the group' });
	}
	return row;
}

Parse.Cloud.define('blockUsers', async request => {
	const user = await currentUser(request);
	const row = await myRowOrFail(user, request.params.theGroupId);
	const blocked = new Set(row.get('blockedUsers') || []);
	(request.params.usersId || []).filter(id => id !== row.id).forEach(id => blocked.add(id));
	row.set('blockedUsers', [...blocked]);
	await row.save(null, M);
});

Parse.Cloud.define('unBlockUsers', async request => {
	const user = await currentUser(request);
	const row = await myRowOrFail(user, request.params.theGroupId);
	const ids = request.params.usersId || [];
	row.set('blockedUsers', (row.get('blockedUsers') || []).filter(id => !ids.includes(id)));
	await row.save(null, M);
});

Parse.Cloud.define('getBlockedUsers', async request => {
	const user = await currentUser(request);
	const row = await myRowOrFail(user, request.params.groupId);
	const ids = row.get('blockedUsers') || [];
	return ids.length ? memberRows().containedIn('objectId', ids).include('user').find(M) : [];
});

Parse.Cloud.define('setGroupAdmins', async request => {
	const user = await currentUser(request);
	const { group } = await requireAdmin(user, request.params.theGroup);
	const ids = request.params.theIds || [];
	const rows = ids.length ? await memberRows().containedIn('objectId', ids)
		.equalTo('group', pointer('Groups', group.id)).equalTo('isBanned', false).find(M) : [];
	const admins = group.get('admins') || [];
	const acl = group.getACL();
	for (const row of rows) {
		const adminId = row.get('user').id;
		row.set('isAdmin', true);
		await row.save(null, M);
		if (!admins.some(admin => admin.id === adminId)) {
			admins.push(userPointer(adminId));
		}
		acl.setWriteAccess(adminId, true);
	}
	group.set('admins', admins);
	group.setACL(acl);
	await group.save(null, M);
});

Parse.Cloud.define('blockFromLobby', async request => {
	const user = await currentUser(request);
	await requireAdmin(user, LOBBY_ID);
	const row = await getOrFail('UsersGroups', request.params.userGroupId);
	if (row.get('group').id !== LOBBY_ID) {
		fail(141, { message: 'not a lobby member' });
	}
	const blocked = await getOrFail('_User', row.get('user').id);
	blocked.set('isBlockedFromLobby', true);
	await blocked.save(null, M);
	push([blocked.id], { type: 109 });
});

Parse.Cloud.define('makeCall', async request => {
	const user = await currentUser(request);
	const target = await getOrFail('UsersGroups', request.params.to, ['user', 'group']);
	const group = target.get('group');
	const myRow = await myRowOrFail(user, group.id);
	if (!group.get('callMembers') || target.get('hasLeft') || target.get('makeCall') === false || target.get('user').get('makeCall') === false) {
		fail(147, { message: 'the member does not take calls' });
	}
	if ((target.get('blockedUsers') || []).includes(myRow.id)) {
		fail(151, { message: 'the member blocked you' });
	}
	// The call itself is a telephony service that can't be had here: the request is recorded.
	const call = new Parse.Object('Calls');
	call.set({
		group: pointer('Groups', group.id),
		fromUserGroup: pointer('UsersGroups', myRow.id),
		toUserGroup: pointer('UsersGroups', target.id),
		fromPhone: user.get('username'),
		toPhone: target.get('user').get('username'),
		status: 'requested',
	});
	call.setACL(new Parse.ACL());
	await call.save(null, M);
});

// ---------------------------------------------------------------- messages

function isTargeted(message) {
	return !!(message.get('isCustom') && (message.get('isUserInfo') || message.get('isLocation')
		|| message.get('isSegments') || message.get('isPSegments')));
}

/**
 * Whether a targeted (custom) message is meant for the user. The filters the sender switched on
 * must all match: gender (toGender 1 men, 2 women, against genderInt), a child in the age range
 * (ageRange, against childAgeList), home or current location (homeOrCurrent 2 or 1) within
 * TARGET_RADIUS_KM, one of the profile segments (segmentsIdList), and for each group question one
 * of the chosen answers (pSegmentsAnsweres). Other messages are for everyone.
 */
async function isFor(message, user) {
	if (!isTargeted(message) || message.get('senderId') === user.id) {
		return true;
	}
	if (message.get('isUserInfo')) {
		const gender = message.get('toGender');
		const ageRange = message.get('ageRange');
		if ((gender === 1 || gender === 2) && user.get('genderInt') !== gender) {
			return false;
		}
		if (ageRange >= 0 && !(user.get('childAgeList') || []).includes(ageRange)) {
			return false;
		}
	}
	if (message.get('isLocation')) {
		const where = message.get('homeOrCurrent') === 2 ? user.get('homeLocation') : user.get('lastLocation');
		const point = message.get('locationGeoPoint');
		if (!where || !point || where.kilometersTo(point) > TARGET_RADIUS_KM) {
			return false;
		}
	}
	if (message.get('isSegments')) {
		const mine = user.get('segments') || [];
		if (!(message.get('segmentsIdList') || []).some(id => mine.includes(id))) {
			return false;
		}
	}
	if (message.get('isPSegments')) {
		for (const wanted of message.get('pSegmentsAnsweres') || []) {
			const answer = await new Parse.Query('SegmentsAnswers').equalTo('user', userPointer(user.id))
				.equalTo('segment', pointer('Segments', wanted.segmentId)).first(M);
			const chosen = answer ? answer.get('answerIndex') || [] : [];
			if (!(wanted.segmentAnswers || []).some(index => chosen.includes(index))) {
				return false;
			}
		}
	}
	return true;
}

function messagePush(message, group, row) {
	const custom = {
		type: message.get('messageType') === 1 ? 107 : 101,
		messageText: message.get('messageText'),
		groupId: group.id,
		messageTime: message.createdAt.getTime(),
		objectId: message.id,
		userGroupId: row.id,
		isAdmin: !!row.get('isAdmin'),
		isCreator: !!row.get('isCreator'),
		iconIndex: row.get('iconIndex') || 0,
		userName: row.get('userName'),
		senderId: message.get('senderId'),
		imageName: message.get('imageName'),
		imageURL: message.get('imageURL'),
		groupName: group.get('groupName'),
		isCustom: message.get('isCustom'),
		isPrivate: !!group.get('private'),
		messageType: message.get('messageType'),
		commentsCounter: message.get('commentsCount'),
	};
	if (message.get('messageType') === 1) {
		custom.parentId = message.get('parentMessage').id;
	}
	return custom;
}

/** Saves one message of sendNewMessages; undefined when it can't be posted. */
async function saveMessage(user, m) {
	const type = m.type === 1 ? 1 : 0;
	let parent;
	let groupId = m.groupId;
	if (type === 1) {
		// Picture comments come with the parent message id as groupId and an empty parentId.
		parent = await getOrFail('GroupMessages', m.parentId || m.groupId);
		groupId = parent.get('groupID');
	}
	const group = await getGroup(groupId);
	if (group.id === LOBBY_ID) {
		if (user.get('isBlockedFromLobby')) {
			return undefined;
		}
		await ensureLobbyMember(user);
	}
	const row = await memberRow(user.id, group.id);
	if (!row || row.get('isBanned')) {
		return undefined;
	}
	const message = new Parse.Object('GroupMessages');
	message.set({
		messageText: String(m.messageText || ''),
		groupID: group.id,
		groupName: group.get('groupName'),
		senderId: user.id,
		userGroup: pointer('UsersGroups', row.id),
		userName: row.get('userName'),
		iconIndex: row.get('iconIndex') || 0,
		isAdmin: !!row.get('isAdmin'),
		isCreator: !!row.get('isCreator'),
		messageType: type,
		commentsCount: 0,
		likers: [],
		isCustom: !!m.isCustom,
		imageURL: m.imageURL ? String(m.imageURL) : '-1',
		imageName: String(m.imageName || ''),
		tempId: m.tempId,
	});
	if (parent) {
		message.set('parentMessage', pointer('GroupMessages', parent.id));
	}
	if (m.isCustom) {
		message.set({ isUserInfo: !!m.isUserInfo, isLocation: !!m.isLocation, isSegments: !!m.isSegments, isPSegments: !!m.isPSegments });
		if (m.isUserInfo) {
			message.set({ toGender: m.toGender, ageRange: m.ageRange });
		}
		if (m.isLocation && m.locationGeoPoint) {
			message.set({ homeOrCurrent: m.homeOrCurrent, locationGeoPoint: geoPoint(m.locationGeoPoint) });
		}
		if (m.isSegments) {
			message.set('segmentsIdList', m.segmentsIdList || []);
		}
		if (m.isPSegments) {
			// the app sends the answers as JSON text
			message.set('pSegmentsAnsweres', JSON.parse(m.pSegmentsAnsweres || '[]'));
		}
	}
	message.setACL(aclFor(true, []));
	await message.save(null, M);

	if (parent) {
		parent.increment('commentsCount');
		await parent.save(null, M);
		if (parent.get('senderId') !== user.id) {
			await notify(parent.get('senderId'), '07_NEW_COMMENT',
				row.get('userName') + ' commented on your message in ' + group.get('groupName'), parent.id);
		}
	} else {
		const messageCount = (group.get('messageCount') || 0) + 1;
		const hours = Math.max(1, (Date.now() - group.createdAt.getTime()) / 3600000);
		group.set({ lastMessage: message.get('messageText'), lastMessageTime: message.createdAt, messageCount, messagePerTime: messageCount / hours });
		await group.save(null, M);
	}

	const custom = messagePush(message, group, row);
	if (!parent && (group.get('private') || isTargeted(message))) {
		// A message in a private chat, or a targeted one, is also a notification for its readers.
		const members = await memberRows().equalTo('group', pointer('Groups', group.id))
			.equalTo('isBanned', false).notEqualTo('user', userPointer(user.id)).include('user').limit(1000).find(M);
		const readers = [];
		for (const member of members) {
			if (await isFor(message, member.get('user'))) {
				readers.push(member.get('user').id);
				await notify(member.get('user').id, '01_NEW_MESSAGE',
					row.get('userName') + ' in ' + group.get('groupName') + ': ' + message.get('messageText'), group.id);
			}
		}
		push(isTargeted(message) ? readers : 'g_' + group.id, custom);
	} else {
		push('g_' + group.id, custom);
	}
	return message;
}

Parse.Cloud.define('sendNewMessages', async request => {
	const user = await currentUser(request);
	const saved = [];
	for (const m of request.params.theMessages || []) {
		try {
			const message = await saveMessage(user, m);
			if (message) {
				saved.push(message);
			}
		} catch (error) {
			console.log('message not saved: ' + error.message);
		}
	}
	return saved;
});

/** Messages are shown with their sender's row; those from members the user blocked are left out. */
async function shownTo(user, groupId) {
	const row = await memberRow(user.id, groupId);
	const blocked = (row && row.get('blockedUsers')) || [];
	return message => {
		const sender = message.get('userGroup');
		return !!sender && sender.get('userName') !== undefined && !blocked.includes(sender.id);
	};
}

Parse.Cloud.define('getLastMessagesForGroup', async request => {
	const user = await currentUser(request);
	const groupId = String(request.params.groupId);
	const messages = await new Parse.Query('GroupMessages').equalTo('groupID', groupId).equalTo('messageType', 0)
		.include('userGroup').descending('createdAt').limit(Number(request.params.numOfLastMessages) || 40).find(M);
	const shown = await shownTo(user, groupId);
	const result = [];
	for (const message of messages) {
		if (shown(message) && (await isFor(message, user))) {
			result.push(message);
		}
	}
	return result;
});

Parse.Cloud.define('getCommentsForMessage', async request => {
	const user = await currentUser(request);
	const parent = await getOrFail('GroupMessages', request.params.messageId);
	const comments = await new Parse.Query('GroupMessages').equalTo('parentMessage', pointer('GroupMessages', parent.id))
		.include('userGroup').ascending('createdAt').limit(1000).find(M);
	return comments.filter(await shownTo(user, parent.get('groupID')));
});

async function setLike(request, like) {
	const user = await currentUser(request);
	const message = await getOrFail('GroupMessages', request.params.messageId);
	const likers = message.get('likers') || [];
	if (like && likers.includes(user.id)) {
		fail(146, { message: 'already liked' });
	}
	message.set('likers', like ? [...likers, user.id] : likers.filter(id => id !== user.id));
	await message.save(null, M);
	const custom = {
		messageId: message.id,
		groupId: message.get('groupID'),
		numOfLikes: message.get('likers').length,
		likerObjectId: user.id,
		likeAdded: like,
	};
	const ownerId = message.get('senderId');
	if (like && ownerId !== user.id) {
		const row = await memberRow(user.id, message.get('groupID'));
		const name = row ? row.get('userName') : defaultName(user);
		await notify(ownerId, '04_NEW_LIKE', name + ' liked your message in ' + message.get('groupName'), message.get('groupID'));
		push([ownerId], { type: 102, ...custom });
	}
	push('g_' + message.get('groupID'), { type: 103, ...custom });
	return reload('GroupMessages', message.id);
}

Parse.Cloud.define('likeMessage', request => setLike(request, true));

Parse.Cloud.define('dislikeMessage', request => setLike(request, false));

Parse.Cloud.define('deleteMessage', async request => {
	const user = await currentUser(request);
	const message = await getOrFail('GroupMessages', request.params.messageId);
	if (message.get('senderId') !== user.id) {
		await requireAdmin(user, message.get('groupID'));
	}
	const comments = await new Parse.Query('GroupMessages')
		.equalTo('parentMessage', pointer('GroupMessages', message.id)).limit(1000).find(M);
	for (const comment of comments) {
		await comment.destroy(M);
	}
	if (message.get('parentMessage')) {
		const parent = await getOrFail('GroupMessages', message.get('parentMessage').id);
		parent.increment('commentsCount', -1);
		await parent.save(null, M);
	}
	await message.destroy(M);
	push('g_' + message.get('groupID'), { type: 108, messageId: message.id });
});

// ---------------------------------------------------------------- segments (group questions)

Parse.Cloud.define('getUnansweredGroupSegments', async request => {
	const user = await currentUser(request);
	const group = await getOrFail('Groups', request.params.theGroup, ['segments']);
	const now = new Date();
	const allSegments = (group.get('segments') || []).filter(segment => segment.get('segmentName') !== undefined
		&& segment.get('isValid') !== false && !(segment.get('endDate') && segment.get('endDate') < now));
	const answers = await new Parse.Query('SegmentsAnswers').equalTo('user', userPointer(user.id))
		.equalTo('group', pointer('Groups', group.id)).include('segment').limit(1000).find(M);
	const answerOf = new Map(answers.map(answer => [answer.get('segment').id, answer]));
	const answered = allSegments.filter(segment => answerOf.has(segment.id));
	return {
		theAnsweredSegments: answered,
		theUnAnsweredSegments: allSegments.filter(segment => !answerOf.has(segment.id)),
		theAnswers: answered.map(segment => answerOf.get(segment.id)),
		allSegments,
	};
});

Parse.Cloud.define('answerSegments', async request => {
	const user = await currentUser(request);
	const group = await getGroup(request.params.theGroup);
	for (const item of request.params.theAnswers || []) {
		const segment = pointer('Segments', item.segmentId);
		let answer = await new Parse.Query('SegmentsAnswers').equalTo('user', userPointer(user.id))
			.equalTo('group', pointer('Groups', group.id)).equalTo('segment', segment).first(M);
		if (!answer) {
			answer = new Parse.Object('SegmentsAnswers');
			answer.set({ user: userPointer(user.id), group: pointer('Groups', group.id), segment });
			answer.setACL(aclFor(true, [user.id]));
		}
		answer.set('answerIndex', (item.segmentAnswers || []).map(Number));
		await answer.save(null, M);
	}
});

// ---------------------------------------------------------------- other

Parse.Cloud.define('searchUsers', async request => {
	const user = await currentUser(request);
	const text = String(request.params.theSearch || '').toLowerCase();
	const rows = await memberRows().equalTo('group', pointer('Groups', request.params.theGroup))
		.equalTo('isBanned', false).notEqualTo('user', userPointer(user.id)).limit(1000).find(M);
	return rows.filter(row => (row.get('userNameLowerCase') || '').includes(text));
});

Parse.Cloud.define('TestMeNow', request => request.params.yes);
