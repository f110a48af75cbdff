#!/usr/bin/env python3
"""Configures a freshly deployed OpenAM for the extension: headless install, then over REST the
XUI off, the realms with their module instances, chains, sample identities and STS instances (REALM/jwt) as
the data file describes them. Usage: configure.py BASE_URL DATA_FILE BASE_DIR"""
import json, sys, urllib.error, urllib.parse, urllib.request

BASE, DATA, BASE_DIR = sys.argv[1], json.load(open(sys.argv[2])), sys.argv[3]
HOST = urllib.parse.urlsplit(BASE)


def call(method, path, body=None, token=None, form=False, version='protocol=1.0,resource=1.0', headers=None):
    data, head = None, {'Accept-API-Version': version}
    if form:
        data, head['Content-Type'] = urllib.parse.urlencode(body).encode(), 'application/x-www-form-urlencoded'
    elif body is not None:
        data, head['Content-Type'] = json.dumps(body).encode(), 'application/json'
    if token:
        head['iPlanetDirectoryPro'] = token
    head.update(headers or {})
    request = urllib.request.Request(BASE + path, data=data, headers=head, method=method)
    try:
        with urllib.request.urlopen(request, timeout=600) as response:
            text = response.read().decode()
    except urllib.error.HTTPError as e:
        raise SystemExit(f'{method} {path}: {e.code} {e.read().decode()[:2000]}')
    try:
        return json.loads(text)
    except ValueError:
        return text


def install():
    admin, store = DATA['amadmin'], 'Store-password-1'
    answer = call('POST', '/config/configurator', form=True, body={
        'SERVER_URL': f'{HOST.scheme}://{HOST.netloc}', 'DEPLOYMENT_URI': HOST.path,
        'BASE_DIR': BASE_DIR, 'locale': 'en_US', 'PLATFORM_LOCALE': 'en_US',
        'AM_ENC_KEY': 'extension-test-encryption-key-32', 'ADMIN_PWD': admin, 'ADMIN_CONFIRM_PWD': admin,
        'AMLDAPUSERPASSWD': 'Agent-password-1', 'AMLDAPUSERPASSWD_CONFIRM': 'Agent-password-1',
        'COOKIE_DOMAIN': HOST.hostname.split('.', 1)[1], 'acceptLicense': 'true', 'DATA_STORE': 'embedded',
        'DIRECTORY_SSL': 'SIMPLE', 'DIRECTORY_SERVER': HOST.hostname, 'DIRECTORY_PORT': '50389',
        'DIRECTORY_ADMIN_PORT': '4444', 'DIRECTORY_JMX_PORT': '1689', 'ROOT_SUFFIX': DATA['root_suffix'],
        'DS_DIRMGRDN': 'cn=Directory Manager', 'DS_DIRMGRPASSWD': store})
    if 'Configuration complete' not in str(answer):
        raise SystemExit(f'configurator: {answer}')


def login():
    return call('POST', '/json/realms/root/authenticate', body={}, version='protocol=1.0,resource=2.0',
                headers={'X-OpenAM-Username': 'amadmin', 'X-OpenAM-Password': DATA['amadmin']})['tokenId']


def realm_path(realm):
    return '/json/realms/root' + ''.join('/realms/' + part for part in realm.strip('/').split('/') if part)


def configure(token):
    settings = call('GET', '/json/global-config/authentication', token=token)
    settings['xuiInterfaceEnabled'] = False  # the modules' pages are templates of the classic login UI
    call('PUT', '/json/global-config/authentication', settings, token=token)
    root = call('GET', '/json/global-config/realms/Lw', token=token)
    root['aliases'] = [alias for alias in root['aliases'] if alias != HOST.hostname]  # the users' realm takes it
    call('PUT', '/json/global-config/realms/Lw', root | {'parentPath': '/'}, token=token)
    for realm in DATA['realms']:
        name, path = realm['name'], realm_path(realm['name']) + '/realm-config/authentication'
        call('POST', '/json/global-config/realms?_action=create', token=token, body={
            'name': name.strip('/'), 'parentPath': '/', 'active': True,
            'aliases': [HOST.hostname] if realm.get('default') else []})
        if 'authentication' in realm:
            core = call('GET', path, token=token)
            for section, values in realm['authentication'].items():
                core[section].update(values)
            call('PUT', path, {k: v for k, v in core.items() if not k.startswith('_')}, token=token)
        for module in realm.get('modules', []):
            call('POST', f"{path}/modules/{module['type']}?_action=create", module['options'] | {'_id': module['type']}, token=token)
        for chain in realm.get('chains', []):
            call('POST', f'{path}/chains?_action=create', token=token, body={'_id': chain, 'authChainConfiguration': [
                {'module': chain, 'criteria': 'REQUIRED', 'options': {}}]})
        for user in realm.get('users', []):
            call('POST', realm_path(name) + '/users?_action=create', user, token=token)
        if realm.get('sts'):
            publish_sts(token, name)


def publish_sts(token, realm):
    """The STS instance REALM/jwt, issuing OpenID Connect tokens for OpenAM sessions, with STSMapper's claims"""
    keys = BASE_DIR + HOST.path + '/'
    call('POST', '/sts-publish/rest?_action=create', token=token, body={
        'invocation_context': 'invocation_context_client_sdk', 'instance_state': {
            'deployment-config': {'deployment-realm': realm, 'deployment-url-element': 'jwt',
                                  'deployment-auth-target-mappings': {}},
            'persist-issued-tokens-in-cts': 'true',
            'supported-token-transforms': [{'inputTokenType': 'OPENAM', 'outputTokenType': 'OPENIDCONNECT',
                                            'invalidateInterimOpenAMSession': False}],
            'oidc-id-token-config': DATA['sts'] | {
                'oidc-issuer': BASE + '/oauth2',
                'oidc-keystore-location': keys + 'keystore.jks',
                'oidc-keystore-password': open(keys + '.storepass').read().strip(),
                'oidc-signature-key-password': open(keys + '.keypass').read().strip()}}})


if __name__ == '__main__':
    install()
    configure(login())
