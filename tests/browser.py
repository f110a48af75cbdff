"""A client of the started host (bin/start) that keeps cookies and does not follow redirects,
as a browser driven step by step, and the sample identities of host/sample.json."""
import base64, hashlib, http.cookiejar, json, os, re, urllib.error, urllib.parse, urllib.request

BASE = os.environ.get('OPENAM_URL', 'http://openam.example.org:8080/openam')
SAMPLE = json.load(open(os.path.join(os.path.dirname(__file__), '..', 'host', 'sample.json')))
REALMS = {realm['name']: realm for realm in SAMPLE['realms']}
USER = REALMS['/people']['users'][0]
CLIENT, OOB_CLIENT = (dict(client, id=client['username'] + '@clients') for client in REALMS['/clients']['users'])
REDIRECT = CLIENT['iplanet-am-user-success-url']


class NoRedirect(urllib.request.HTTPRedirectHandler):
    def redirect_request(self, *args):
        return None


class Browser:
    def __init__(self):
        self.cookies = http.cookiejar.CookieJar()
        self.opener = urllib.request.build_opener(urllib.request.HTTPCookieProcessor(self.cookies), NoRedirect)

    def open(self, path, data=None, headers=None, method=None):
        """(status, headers, body) of one request; path is under the context or a full URL"""
        url = path if path.startswith('http') else BASE + path
        body = urllib.parse.urlencode(data).encode() if isinstance(data, dict) else data
        request = urllib.request.Request(url, data=body, headers=headers or {}, method=method)
        try:
            with self.opener.open(request, timeout=120) as response:
                return response.status, response.headers, response.read().decode()
        except urllib.error.HTTPError as e:
            return e.code, e.headers, e.read().decode()

    def cookie(self, name):
        return next((c.value for c in self.cookies if c.name == name), None)

    def sign_in(self, goto, user=USER):
        """The login page of the users' realm, as a person fills it in; returns where it sends the browser"""
        self.open('/UI/Login?goto=' + urllib.parse.quote(goto, safe=''))
        status, headers, _ = self.open('/UI/Login', {'IDToken1': user['username'], 'IDToken2': user['userpassword'],
                                                     'goto': goto, 'IDButton': 'Log In'})
        assert status == 302, status
        return headers['Location']

    def authorize(self, user=USER, **params):
        """GET /oauth2/auth; signs in when sent to the login page; returns (status, headers, body) of what
        the endpoint finally shows: the consent page, or a redirect"""
        path = '/oauth2/auth?' + urllib.parse.urlencode(params)
        status, headers, body = self.open(path)
        if status == 302 and '/UI/Login' in headers['Location']:
            assert self.cookie('p'), 'the request rides in cookie p'
            self.sign_in(urllib.parse.urlsplit(BASE).path + path, user)
            status, headers, body = self.open(path)
        self.page = body
        return status, headers, body

    def consent(self, button):
        """Submits the consent page's form with that button"""
        form = dict(re.findall(r'<input type="hidden" name="([^"]+)" value="([^"]*)"', self.page))
        return self.open('/UI/Login', dict(form, IDButton=button))


def query(location):
    return dict(urllib.parse.parse_qsl(urllib.parse.urlsplit(location).query))


def pkce():
    verifier = base64.urlsafe_b64encode(os.urandom(32)).rstrip(b'=').decode()
    challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).rstrip(b'=').decode()
    return verifier, challenge


def token(browser=None, basic=False, **form):
    """POST /oauth2/token as the sample client; returns (status, JSON body)"""
    form.setdefault('client_id', CLIENT['id'])
    headers = {}
    if basic:
        secret = form.pop('client_secret', CLIENT['userpassword'])
        headers['Authorization'] = 'Basic ' + base64.b64encode(f"{form.pop('client_id')}:{secret}".encode()).decode()
    else:
        form.setdefault('client_secret', CLIENT['userpassword'])
    status, _, body = (browser or Browser()).open('/oauth2/token', {k: v for k, v in form.items() if v is not None}, headers)
    return status, json.loads(body)


def code(browser=None, user=USER, **params):
    """The code of an accepted authorization request of the sample client, the sample user's by default"""
    browser = browser or Browser()
    params = dict(dict(response_type='code', client_id=CLIENT['id'], redirect_uri=REDIRECT, scope='profile', state='s1'), **params)
    status, headers, body = browser.authorize(user, **params)
    assert status == 200 and 'Accept' in body, (status, body[:300])
    status, headers, _ = browser.consent('Accept')
    assert status == 302, status
    return query(headers['Location'])['code']


def claims(jwt):
    payload = jwt.split('.')[1]
    return json.loads(base64.urlsafe_b64decode(payload + '=' * (-len(payload) % 4)))


def access(user=USER, **params):
    """Tokens of an accepted code grant: (browser signed in as the user, token answer)"""
    browser = Browser()
    status, tokens = token(grant_type='authorization_code', code=code(browser, user, **params), redirect_uri=REDIRECT)
    assert status == 200, tokens
    return browser, tokens


def bearer(access_token):
    return {'Authorization': 'Bearer ' + access_token}


def admin(method, path, body=None):
    """OpenAM's REST API as amadmin, e.g. admin('GET', '/json/realms/root/realms/people/users/alice')"""
    browser = Browser()
    _, _, answer = browser.open('/json/realms/root/authenticate', b'{}', {
        'X-OpenAM-Username': 'amadmin', 'X-OpenAM-Password': SAMPLE['amadmin'], 'Content-Type': 'application/json',
        'Accept-API-Version': 'resource=2.0,protocol=1.0'})
    status, _, answer = browser.open(path, None if body is None else json.dumps(body).encode(), {
        'iPlanetDirectoryPro': json.loads(answer)['tokenId'], 'Content-Type': 'application/json',
        'Accept-API-Version': 'resource=1.0,protocol=1.0'}, method)
    assert status < 300, (status, answer)
    return json.loads(answer) if answer else None


def module_option(realm, module, option, value):
    """Sets one option of a module instance; returns the old value"""
    path = f'/json/realms/root/realms/{realm}/realm-config/authentication/modules/{module}/{module}'
    settings = {k: v for k, v in admin('GET', path).items() if not k.startswith('_')}
    old, settings[option] = settings[option], value
    admin('PUT', path, settings)
    return old
