"""Authorize with consent, then the code for tokens"""
import os, unittest, urllib.parse

from browser import CLIENT, OOB_CLIENT, REDIRECT, USER, Browser, claims, code, pkce, query, token
from test_grants import DEBUG


class CodeFlow(unittest.TestCase):
    def test_consent_accept_and_token_with_pkce_offline_openid(self):
        browser, (verifier, challenge) = Browser(), pkce()
        params = dict(response_type='code', client_id=CLIENT['id'], redirect_uri=REDIRECT, scope='openid profile',
                      state='st-1', access_type='offline', code_challenge=challenge, code_challenge_method='S256')
        status, headers, body = browser.open('/oauth2/auth?' + urllib.parse.urlencode(params))
        self.assertEqual(302, status)
        self.assertIn('/UI/Login?goto=', headers['Location'])
        status, headers, _ = Browser().open('/UI/Login', dict(params, service='oauth2auth'))  # as a form, no query string
        self.assertEqual(302, status)
        self.assertIn('/UI/Login?goto=', headers['Location'])
        status, _, page = browser.authorize(**params)
        self.assertEqual(200, status)
        self.assertIn('Sample Application (Sample Publisher)', page)
        self.assertIn('Your e-mail address', page)             # profile:mail, under the requested profile
        self.assertIn('Access to the data for an unlimited time', page)  # offline
        status, headers, _ = browser.consent('Accept')
        self.assertEqual(302, status)
        self.assertTrue(headers['Location'].startswith(REDIRECT + '?state=st-1&code='))
        grant = query(headers['Location'])['code']

        status, tokens = token(grant_type='authorization_code', code=grant, redirect_uri=REDIRECT, code_verifier=verifier, basic=True)
        self.assertEqual(200, status, tokens)
        self.assertEqual('Bearer', tokens['token_type'])
        self.assertGreater(tokens['expires_in'], 0)
        self.assertRegex(tokens['refresh_token'], '^[a-z0-9]{128}:[a-zA-Z0-9]{64}$')
        id_token = claims(tokens['id_token'])
        self.assertEqual(CLIENT['id'], id_token['client_id'])
        self.assertEqual('/people', id_token['realm'])
        self.assertEqual(USER['mail'], id_token['email'])

    def test_login_hint_goes_to_the_login_page_without_its_type(self):
        for hint, user in (('MSISDN:79001234567', '79001234567'), ('ENCR_MSISDN:c2VjcmV0', 'c2VjcmV0'), ('PCR:abc', 'abc'), ('alice', 'alice')):
            status, headers, _ = Browser().open('/oauth2/auth?' + urllib.parse.urlencode(dict(
                response_type='code', client_id=CLIENT['id'], redirect_uri=REDIRECT, scope='profile', state='st-5', login_hint=hint)))
            self.assertEqual(302, status, hint)
            self.assertEqual({'login_hint': user, 'ForceAuth': 'true'}, {k: query(headers['Location']).get(k) for k in ('login_hint', 'ForceAuth')})

    def test_decline_redirects_with_access_denied(self):
        browser = Browser()
        status, _, _ = browser.authorize(response_type='code', client_id=CLIENT['id'], redirect_uri=REDIRECT, scope='profile', state='st-2')
        self.assertEqual(200, status)
        status, headers, _ = browser.consent('Decline')
        self.assertEqual(302, status)
        self.assertEqual({'state': 'st-2', 'error': 'access_denied'}, {k: v for k, v in query(headers['Location']).items() if k != 'error_description'})

    def test_out_of_band_page_shows_the_code(self):
        browser = Browser()
        status, _, _ = browser.authorize(response_type='code', client_id=OOB_CLIENT['id'], redirect_uri='urn:ietf:wg:oauth:2.0:oob', scope='profile', state='st-3')
        self.assertEqual(200, status)
        status, _, page = browser.consent('Accept')
        self.assertEqual(200, status)
        self.assertRegex(page, r'<p id="result">Success code=[^&\s]+&amp;state=st-3')

    def test_bad_authorization_requests(self):
        browser = Browser()
        good = dict(response_type='code', client_id=CLIENT['id'], redirect_uri=REDIRECT, scope='profile', state='st-4')
        for change, description in [(dict(state=None), 'RECOMMENDED parameter state is invalid'),
                                    (dict(response_type='token'), 'MANDATORY parameter response_type is missing or value is invalid'),
                                    (dict(code_challenge='abc', code_challenge_method='S512'), 'PKCE code_challenge_method invalid')]:
            params = {k: v for k, v in dict(good, **change).items() if v is not None}
            status, headers, _ = browser.authorize(**params)
            self.assertEqual(302, status, change)
            answer = query(headers['Location'])
            self.assertEqual('invalid_request', answer.get('error'), change)
            self.assertEqual(description, answer.get('error_description'), change)
        # no usable redirect: the answer is on the out-of-band page
        lookups = self.unknown_client_warnings()
        for change, description in [(dict(client_id='nobody@clients'), 'client_id is invalid'),
                                    (dict(redirect_uri='http://evil.example.org/'), 'redirect_uri is invalid'),
                                    (dict(client_id=OOB_CLIENT['id'], redirect_uri='http://urn.ietf.wg.oauth.2.0.oob.example.org/'), 'redirect_uri is invalid')]:
            status, _, page = browser.authorize(**dict(good, **change))
            self.assertEqual(200, status)
            self.assertIn(f'<p id="result">Denied error=invalid_request&amp;error_description={description}&amp;state=st-4', page)
        self.assertLess(self.unknown_client_warnings() - lookups, 10)  # the unknown client is looked up a few times, not once per stack frame

    def unknown_client_warnings(self):
        path = os.path.join(DEBUG, 'ru.org.dalbemex.oauth.v2.data.client_id')
        if not os.path.exists(path):
            return 0
        with open(path) as log:
            return log.read().count('not identity found nobody@clients')

    def test_bad_token_requests(self):
        verifier, challenge = pkce()
        grant = code(code_challenge=challenge, code_challenge_method='S256')
        self.assertEqual((400, 'invalid_client'), self.error(grant_type='authorization_code', code=grant, redirect_uri=REDIRECT, client_id=None))
        self.assertEqual((400, 'unsupported_grant_type'), self.error(grant_type='password', code=grant))
        self.assertEqual((400, 'invalid_client'), self.error(grant_type='authorization_code', code=grant, redirect_uri=REDIRECT + '/other', code_verifier=verifier))
        self.assertEqual((400, 'invalid_grant'), self.error(grant_type='authorization_code', code=grant, redirect_uri=REDIRECT, code_verifier='wrong'))
        grant = code()
        self.assertEqual(200, token(grant_type='authorization_code', code=grant, redirect_uri=REDIRECT)[0])
        self.assertEqual((400, 'invalid_request'), self.error(grant_type='authorization_code', code=grant, redirect_uri=REDIRECT))

    def error(self, **form):
        status, body = token(**form)
        return status, body.get('error')


if __name__ == '__main__':
    unittest.main()
