"""Refresh and client-credentials grants, userinfo, JTI, per-app cap, logged token end"""
import json, os, time, unittest, urllib.parse

from browser import CLIENT, OOB_CLIENT, USER, Browser, access, admin, bearer, claims, module_option, token

DEBUG = os.path.join(os.path.dirname(__file__), '..', 'target', 'host', 'home', 'openam', 'openam', 'debug')


def stored(refresh_token):
    """whether the refresh token is still kept in realm /oauth"""
    uid = urllib.parse.quote(refresh_token.split(':')[0] + '%' + CLIENT['id'], safe='')
    try:
        return bool(admin('GET', f'/json/realms/root/realms/oauth/users/{uid}'))
    except AssertionError:
        return False


def refresh(refresh_token, **form):
    return token(grant_type='refresh_token', refresh_token=refresh_token, **form)


class Grants(unittest.TestCase):
    def test_refresh_token_grant(self):
        _, tokens = access(access_type='offline')
        first = tokens['refresh_token']
        for _ in range(2):
            status, renewed = refresh(first)
            self.assertEqual(200, status, renewed)
            self.assertNotEqual(tokens['access_token'], renewed['access_token'])
            self.assertEqual(first, renewed['refresh_token'])
        name = first.split(':')[0]
        self.assertEqual((400, 'invalid_grant'), self.error(name + ':' + 'x' * 64))           # wrong password
        self.assertEqual((400, 'invalid_request'), self.error(name + '%app@clients'))         # malformed
        self.assertEqual((400, 'invalid_grant'), self.error(first, client_id=OOB_CLIENT['id'], client_secret=OOB_CLIENT['userpassword']))

        uid = urllib.parse.quote(name + '%' + CLIENT['id'], safe='')
        permission = json.loads(admin('GET', f'/json/realms/root/realms/oauth/users/{uid}')['p'][0])
        admin('PUT', f'/json/realms/root/realms/oauth/users/{uid}', {'p': [json.dumps(dict(permission, ac=permission['ac'] - 7200000))]})
        # a refresh answer is kept while its access token lives: end that one first
        Browser().open('/oauth2/revoke?token=' + urllib.parse.quote(renewed['access_token']), headers=bearer(renewed['access_token']))
        old = module_option('oauth', 'oauth2token', 'refreshTokenValidity', 60)
        try:
            self.assertEqual((400, 'invalid_grant'), self.error(first))                       # expired: an hour
        finally:
            module_option('oauth', 'oauth2token', 'refreshTokenValidity', old)
        self.assertEqual((400, 'invalid_grant'), self.error(first))                           # and gone since

        _, tokens = access(access_type='offline')
        status, _, _ = Browser().open('/oauth2/revoke?token=' + tokens['refresh_token'][:20], headers=bearer(tokens['access_token']))
        self.assertEqual((400, 'invalid_grant'), self.error(tokens['refresh_token']))          # revoked

    def error(self, refresh_token, **form):
        status, body = refresh(refresh_token, **form)
        return status, body.get('error')

    def test_client_credentials_grant(self):
        status, tokens = token(grant_type='client_credentials')
        self.assertEqual(200, status, tokens)
        self.assertEqual('Bearer', tokens['token_type'])
        self.assertEqual(tokens['access_token'], token(grant_type='client_credentials')[1]['access_token'])  # cached while valid
        status, answer = token(grant_type='client_credentials', client_secret='wrong')
        self.assertEqual('unauthorized_client', answer['error'])
        self.assertNotIn('access_token', answer)

    def test_userinfo(self):
        _, tokens = access(scope='openid profile')
        for method in ('GET', 'POST'):
            status, _, body = Browser().open('/oauth2/userinfo', b'' if method == 'POST' else None, bearer(tokens['access_token']), method)
            self.assertEqual(200, status, body)
            info = json.loads(body)
            self.assertEqual({'sub': USER['username'], 'client_id': CLIENT['id'], 'aud': CLIENT['id'], 'realm': '/people',
                              'trust': 'false', 'status': 'true', 'email': USER['mail'], 'name': USER['cn']},
                             {k: info[k] for k in ('sub', 'client_id', 'aud', 'realm', 'trust', 'status', 'email', 'name')})
            self.assertEqual({'sub', 'openid', 'profile'}, set(info['scope'].split()))
            self.assertEqual(info['jti'], claims(info['id_token'])['jti'])
        _, tokens = access(scope='profile')
        self.assertNotIn('id_token', json.loads(Browser().open('/oauth2/userinfo', headers=bearer(tokens['access_token']))[2]))
        self.assertEqual(401, Browser().open('/oauth2/userinfo')[0])
        self.assertEqual(401, Browser().open('/oauth2/userinfo', headers=bearer('AQIC5wM2LY4Sfcx-not-a-session'))[0])

    def test_jti_of_a_token_the_sts_issued(self):
        _, tokens = access(scope='openid profile')
        jti = json.loads(Browser().open('/oauth2/userinfo', headers=bearer(tokens['access_token']))[2])['jti']
        self.assertEqual({'jti': jti, 'status': True}, json.loads(Browser().open('/jti?' + jti)[2]))
        self.assertEqual({'jti': jti, 'status': True}, json.loads(Browser().open('/jti?' + jti, method='DELETE')[2]))
        self.assertEqual({'jti': jti, 'status': False}, json.loads(Browser().open('/jti?' + jti)[2]))
        unknown = '6ba7b812-9dad-11d1-80b4-00c04fd430c8'
        self.assertEqual({'jti': unknown, 'status': False}, json.loads(Browser().open('/jti?' + unknown)[2]))

    def test_tokens_per_application_capped(self):
        carol = {'username': 'carol', 'userpassword': 'Carol-password-1'}
        admin('POST', '/json/realms/root/realms/people/users?_action=create', dict(carol, sn='Carol', cn='Carol'))
        old = module_option('people', 'oauth2auth', 'maxPerApp', 2)
        try:
            earlier = [access(carol, access_type='offline')[1]['refresh_token'] for _ in range(2)]
            online = access(carol)[1]['access_token']                   # one more succeeds,
            self.assertEqual(1, sum(map(stored, earlier)))              # and ends one of the earlier tokens
            access(carol, access_type='offline')
            self.assertEqual(1, sum(map(stored, earlier)) + (Browser().open('/oauth2/userinfo', headers=bearer(online))[0] == 200))
        finally:
            module_option('people', 'oauth2auth', 'maxPerApp', old)
            admin('DELETE', '/json/realms/root/realms/people/users/carol')

    def test_access_token_end_is_logged(self):
        _, tokens = access()
        Browser().open('/oauth2/revoke?token=' + urllib.parse.quote(tokens['access_token']), headers=bearer(tokens['access_token']))
        time.sleep(1)
        with open(os.path.join(DEBUG, 'ru.org.dalbemex.oauth.v2.data.access_token')) as log:
            self.assertIn(f"destroy {tokens['access_token']} by ", log.read())


if __name__ == '__main__':
    unittest.main()
