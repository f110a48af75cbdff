"""An access token becomes an OpenAM session"""
import json, unittest, urllib.parse

from browser import USER, Browser, access


def sso(access_token, button=None):
    browser = Browser()
    status, _, page = browser.open('/UI/Login?service=oauth2sso&IDToken1=' + urllib.parse.quote(access_token))
    if button:
        status, _, page = browser.open('/UI/Login', {'IDButton': button})
    return browser, status, page


def session_user(browser):
    status, _, body = browser.open('/json/users?_action=idFromSession', b'{}', {
        'Content-Type': 'application/json', 'Accept-API-Version': 'resource=2.0',
        'iPlanetDirectoryPro': browser.cookie('iPlanetDirectoryPro') or 'none'})
    return json.loads(body).get('id') if status == 200 else None


class Sso(unittest.TestCase):
    def test_accept_gives_a_session_of_the_tokens_user(self):
        _, tokens = access(scope='profile sso')
        browser, status, page = sso(tokens['access_token'])
        self.assertIn("LoginSubmit('Accept')", page)
        browser.open('/UI/Login', {'IDButton': 'Accept'})
        self.assertEqual(USER['username'], session_user(browser))

    def test_refused(self):
        _, tokens = access(scope='profile sso')
        self.assertIsNone(session_user(sso(tokens['access_token'], 'Decline')[0]))
        _, without_sso = access(scope='profile')
        browser, _, page = sso(without_sso['access_token'])
        self.assertNotIn("LoginSubmit('Accept')", page)
        self.assertIsNone(session_user(browser))
        browser, _, page = sso('AQIC5wM2LY4Sfcx-not-a-session')
        self.assertNotIn("LoginSubmit('Accept')", page)
        self.assertIsNone(session_user(browser))


if __name__ == '__main__':
    unittest.main()
