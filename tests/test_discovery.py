"""Discovery and signing keys"""
import json, unittest

from browser import BASE, Browser


class Discovery(unittest.TestCase):
    def test_openid_configuration_names_the_endpoints_and_scopes(self):
        for accept in ('application/json', 'text/html;;q=bad'):  # RequestFilter repairs what Jersey can't parse
            status, _, body = Browser().open('/oauth2/openid-configuration', headers={'Accept': accept})
            self.assertEqual(200, status, accept)
            configuration = json.loads(body)
            self.assertEqual('http://openam.example.org:8080', configuration['issuer'])
            self.assertEqual(BASE + '/oauth2/token', configuration['token_endpoint'])
            self.assertEqual(BASE + '/oauth2/auth', configuration['authorization_endpoint'])
            self.assertEqual(BASE + '/oauth2/jwks', configuration['jwks_uri'])
            self.assertTrue({'openid', 'profile:mail', 'mc_authn', 'phone_number'} <= set(configuration['scopes_supported']))
            self.assertEqual(['MSISDN', 'ENCR_MSISDN', 'PCR'], configuration['login_hint_types_supported'])
            self.assertEqual(['2', '3', '4'], sorted(configuration['acr_values_supported']))

    def test_jwks_lists_the_public_keys_of_openams_keystore(self):
        status, _, body = Browser().open('/oauth2/jwks')
        self.assertEqual(200, status)
        keys = {key['kid']: key for key in json.loads(body)['keys']}
        self.assertIn('test', keys)  # the key the STS instances sign with
        self.assertEqual('RSA', keys['test']['kty'])
        self.assertEqual('AQAB', keys['test']['e'])
        self.assertEqual('RS256', keys['test']['alg'])
        self.assertTrue(keys['test']['n'])


if __name__ == '__main__':
    unittest.main()
