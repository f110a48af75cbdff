"""Profile API, token list, history, revoke"""
import hashlib, json, time, unittest, urllib.parse

from browser import CLIENT, USER, Browser, access, admin, bearer, token


def api(access_token, path='/oauth2/api', body=None):
    status, _, answer = Browser().open(path, body and json.dumps(body).encode(), dict(bearer(access_token), **{'Content-Type': 'application/json'}))
    assert status == 200, (status, answer)
    return json.loads(answer)


class Profile(unittest.TestCase):
    def test_profile_api(self):
        _, tokens = access(scope='profile mc_kyc_plain mc_kyc_hashed')
        data = api(tokens['access_token'])
        self.assertEqual(CLIENT['id'], data['aud'])
        self.assertEqual('http://openam.example.org:8080', data['iss'])
        self.assertGreater(data['exp'], data['iat'])
        self.assertNotIn(USER['username'], data['sub'])                       # encrypted
        self.assertEqual({'profile', 'mc_kyc_plain', 'mc_kyc_hashed', 'sub'}, set(data['scope']))
        self.assertEqual((USER['displayName'], USER['mail'], USER['givenName']), (data['profile:name'], data['profile:mail'], data['profile:name:first']))
        self.assertNotIn('profile:birthday', data)                           # the user has none; the others still show
        self.assertEqual({'profile:mail'}, {k for k in api(tokens['access_token'], '/oauth2/api?scope=profile:mail') if k.startswith('profile')})
        self.assertNotIn('profile:name', api(tokens['access_token'], '/oauth2/api?exclude=profile:name'))

        answer = api(tokens['access_token'], body={'profile:description': 'Curiouser and curiouser', 'profile:mail': USER['mail'],
                                                   'profile:name:first_hash': hashlib.sha256(USER['givenName'].encode()).hexdigest(),
                                                   'profile:name:lastname': 'Hatter', 'profile:birthday': '1852-05-04'})
        self.assertEqual(('Y', 'Y', 'N-AV', 'N-NA'), (answer['profile:mail_match'], answer['profile:name:first_match'],
                                                      answer['profile:name:lastname_match'], answer['profile:birthday_match']))
        self.assertEqual('Curiouser and curiouser', api(tokens['access_token'])['profile:description'])
        self.assertEqual(400, Browser().open('/oauth2/api', b'{"profile:description": ', dict(bearer(tokens['access_token']), **{'Content-Type': 'application/json'}))[0])
        _, plain = access(scope='profile mc_kyc_plain')
        self.assertEqual('N-AD', api(plain['access_token'], body={'profile:mail_hash': 'abc'})['profile:mail_match'])

        _, pairwise = access(scope='profile', acr_values='2')
        self.assertEqual('bb5f3f7e-f54b-59d0-aa5f-302e6607d890', api(pairwise['access_token'])['sub'])  # UUID5 of app@clients@alice

    def test_token_list(self):
        browser, tokens = access(access_type='offline')
        for headers, who in ((bearer(tokens['access_token']), 'bearer'), ({}, 'cookie')):
            status, _, body = browser.open('/oauth2/tokens', headers=headers)
            self.assertEqual(200, status, who)
            rows = json.loads(body)
            current = [row for row in rows if row.get('current')]
            self.assertEqual(1, len(current), who)
            self.assertTrue(all(len(row['token']) == 64 and row['status'] == 'active' for row in rows))
        mine = hashlib.sha256(tokens['access_token'].encode()).hexdigest()
        row = next(row for row in json.loads(Browser().open('/oauth2/tokens', headers=bearer(tokens['access_token']))[2]) if row['token'] == mine)
        self.assertEqual(('Sample Application', '127.0.0.1', 'Python-urllib', True), (row['app'], row['ip'], row['agent']['browser'], row['current']))
        self.assertEqual(401, Browser().open('/oauth2/tokens')[0])

    def test_history(self):
        browser, tokens = access()
        live = browser.cookie('iPlanetDirectoryPro')
        signin = lambda sid, when: {'ip': '192.0.2.7', 'headers': [], 'extra': {
            'ru.org.dalbemex.auth.modules.adaptive.plugins.SID': sid, 'ru.org.dalbemex.auth.modules.adaptive.plugins.Time': when,
            'ru.org.dalbemex.auth.modules.adaptive.plugins.IP': '192.0.2.7',
            'ru.org.dalbemex.auth.modules.adaptive.plugins.UserAgent': 'Mozilla/5.0 (X11; Linux x86_64; rv:33.0) Gecko/20100101 Firefox/33.0',
            'ru.org.dalbemex.auth.modules.adaptive.plugins.oauth.client_name': 'Sample Application'}}
        past = int(time.time() * 1000) - 86400000
        admin('PUT', '/json/realms/root/realms/people/users/' + USER['username'],
              {'sessionHistory': [json.dumps({'success': [signin('AQIC5wM2LY4Sfcx-ended', past), signin(live, past)]})]})
        rows = json.loads(Browser().open('/oauth2/history', headers=bearer(tokens['access_token']))[2])
        ended = next(row for row in rows if row['token'] == hashlib.sha256(b'AQIC5wM2LY4Sfcx-ended').hexdigest())
        self.assertEqual((False, '192.0.2.7', 'Sample Application', 'Firefox'), (ended['isActive'], ended['ip'], ended['app'], ended['agent']['browser']))
        live_rows = [row for row in rows if row['token'] == hashlib.sha256(live.encode()).hexdigest()]
        self.assertEqual([True], [row['isActive'] for row in live_rows])      # listed once, as active
        self.assertEqual(401, Browser().open('/oauth2/history')[0])

    def test_revoke(self):
        _, one = access(access_type='offline')
        _, two = access(access_type='offline')
        _, three = access()
        _, caller = access()
        caller = bearer(caller['access_token'])
        Browser().open('/oauth2/revoke?token=' + urllib.parse.quote(one['access_token']), headers=caller)
        self.assertEqual(401, Browser().open('/oauth2/userinfo', headers=bearer(one['access_token']))[0])
        self.assertEqual('invalid_grant', token(grant_type='refresh_token', refresh_token=one['refresh_token'])[1]['error'])  # and its refresh token
        Browser().open('/oauth2/revoke?token=' + two['refresh_token'][:16], headers=caller)
        self.assertEqual('invalid_grant', token(grant_type='refresh_token', refresh_token=two['refresh_token'])[1]['error'])
        Browser().open('/oauth2/revoke?token=' + hashlib.sha256(three['access_token'].encode()).hexdigest(), headers=caller)
        self.assertEqual(401, Browser().open('/oauth2/userinfo', headers=bearer(three['access_token']))[0])
        _, four = access()
        Browser().open('/oauth2/revoke', headers=caller)                                  # all but the caller's own
        self.assertEqual(401, Browser().open('/oauth2/userinfo', headers=bearer(four['access_token']))[0])
        self.assertEqual(200, Browser().open('/oauth2/userinfo', headers=caller)[0])
        self.assertEqual(403, Browser().open('/oauth2/revoke?uuid=id%3Ddemo%2Cou%3Duser%2Cdc%3Dopenam', headers=caller)[0])
        self.assertEqual(401, Browser().open('/oauth2/revoke')[0])


if __name__ == '__main__':
    unittest.main()
